/*
 * Holds a mutable record of one book, its subject and a class, all as public fields. clearBookInfo
 * resets the book fields and refreshBookInfo copies them from another record. Both touch the same
 * nine fields, so subject and class data survive either call. Subject lookups map the 1-based
 * subjectId into two parallel nine-entry tables.
 */
package com.dralatro.provider.mhc.info;

/**
 * 存储书本、科目、班级信息
 */
public class BookClassInfo {
    /**
     * Indexed by subjectId - 1, in step with SUBJECT_FIELD, so both tables must keep the same
     * order and length.
     */
    public static final String[] SUBJECT_NAME = {
            "语文", "数学", "英语",
            "物理", "化学", "生物",
            "政治", "历史", "地理"
    };

    public static final String[] SUBJECT_FIELD = {
            "yw", "sx", "yy",
            "wl", "hx", "sw",
            "zz", "ls", "dl"
    };

    public static final int SUBJECT_VISIBLE = 0;

    public static final int SUBJECT_GONE = 1;

    public static final int CLASS_NUMBER = 5;

    public String bookName = "";
    public int bookId = 0;
    public int gradeId = 0;
    /**
     * Starts at 1, so a fresh record resolves to the first entry of each subject table rather than
     * to an empty string.
     */
    public int subjectId = 1;
    public int editionId = 0;
    public String editionName = "";
    public int pressId = 0;
    public String pressName = "";
    public int subjectVisible = SUBJECT_VISIBLE;
    public String coverPath = "";
    public String barCode = "";

    public String classId = "";
    public String className = "";

    /**
     * Leaves subjectId, subjectVisible, classId and className untouched, matching the set of
     * fields refreshBookInfo copies.
     */
    public void clearBookInfo() {
        this.bookName = "";
        this.bookId = 0;
        this.gradeId = 0;
        this.editionId = 0;
        this.editionName = "";
        this.coverPath = "";
        this.pressId = 0;
        this.pressName = "";
        this.barCode = "";
    }

    /**
     * Copies field values rather than keeping the argument; a null argument throws
     * NullPointerException on the first read.
     */
    public void refreshBookInfo(BookClassInfo bookInfo) {
        this.bookName = bookInfo.bookName;
        this.bookId = bookInfo.bookId;
        this.gradeId = bookInfo.gradeId;
        this.editionId = bookInfo.editionId;
        this.editionName = bookInfo.editionName;
        this.coverPath = bookInfo.coverPath;
        this.pressId = bookInfo.pressId;
        this.pressName = bookInfo.pressName;
        this.barCode = bookInfo.barCode;
    }

    public String getFullName() {
        // Joins with no separator; with both strings at their empty defaults the result is empty.
        return editionName + bookName;
    }

    public String getSubjectName() {
        // For example subjectId 3 returns SUBJECT_NAME[2]; 0, negatives and anything above 9
        // return an empty string instead of throwing; getSubjectField uses the same bounds.
        return (subjectId > 0 && subjectId <= SUBJECT_NAME.length) ? SUBJECT_NAME[subjectId - 1] : "";
    }

    public String getSubjectField() {
        return (subjectId > 0 && subjectId <= SUBJECT_FIELD.length) ? SUBJECT_FIELD[subjectId - 1] : "";
    }

    @Override
    public String toString() {
        // barCode and subjectVisible are not printed.
        return "书本信息：\n"
                + " " + "\tbookName = " + bookName + "\n"
                + " " + "\tbookId = " + bookId + "\n"
                + " " + "\tgradeId = " + gradeId + "\n"
                + " " + "\tsubjectId = " + subjectId + "\n"
                + " " + "\teditionId = " + editionId + "\n"
                + " " + "\teditionName = " + editionName + "\n"
                + " " + "\tpressId = " + pressId + "\n"
                + " " + "\tpressName = " + pressName + "\n"
                + " " + "\tcoverPath = " + coverPath + "\n"
                + " " + "\tclassId = " + classId + "\n"
                + " " + "\tclassName = " + className;
    }
}

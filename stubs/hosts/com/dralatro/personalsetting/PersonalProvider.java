/*
 * Stand-in for the personal-centre app (package com.dralatro.personalsetting): its content
 * providers com.dralatro.personal.personalProvider (read by com.dralatro.provider.UserDbSearch)
 * and com.dream.personal.personalProvider (read by com.dream.readdata.UserInfoDb). Sign-in is not
 * rebuilt: it serves one signed-in user, with every column those readers look up, from an
 * in-memory database. signOut() empties it, so every table then has no row.
 */
package com.dralatro.personalsetting;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

public class PersonalProvider extends ContentProvider {
    public static final String DRALATRO_AUTHORITY = "com.dralatro.personal.personalProvider";
    public static final String DREAM_AUTHORITY = "com.dream.personal.personalProvider";

    // table names, indexed by the UriMatcher codes below
    private static final String[] TABLES = {"token_data", "mhc_user_info_data", "mhc_user_books_data",
            "mhc_book_class_data", "mhc_book_class_data", "dream_user_data"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(DRALATRO_AUTHORITY, "PersonalProvider", 0);
        MATCHER.addURI(DRALATRO_AUTHORITY, "mhc_user_info_data", 1);
        MATCHER.addURI(DRALATRO_AUTHORITY, "mhc_user_books_data", 2);
        MATCHER.addURI(DRALATRO_AUTHORITY, "mhc_book_class_data", 3);
        MATCHER.addURI(DRALATRO_AUTHORITY, "mhc_book_class_data/#", 4);
        MATCHER.addURI(DREAM_AUTHORITY, "PersonalProvider", 5);
    }

    public static final int UID = 1001;
    public static final String USER_NAME = "xiaoming";
    public static final String REAL_NAME = "王小明";
    public static final String TOKEN = "c3f1a29e7b";
    public static final String SCHOOL = "第一实验中学";
    public static final int SCHOOL_ID = 23;
    public static final String GRADE = "七年级";
    public static final int GRADE_ID = 7;

    private static final String[] SUBJECT_COLUMNS = {"chinese", "math", "english", "physics", "chemistry",
            "biology", "politics", "history", "geography", "science"};
    private static final String[] SUBJECT_NAMES = {"语文", "数学", "英语", "物理", "化学", "生物", "政治", "历史", "地理"};

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        byte[] icon = icon();

        ContentValues v = new ContentValues();
        v.put("_id", 1);
        v.put("accessToken", TOKEN);
        add(TABLES[0], v);

        v = new ContentValues();
        v.put("_id", 1);
        v.put("uid", UID);
        v.put("username", USER_NAME);
        v.put("realname", REAL_NAME);
        v.put("password", "pw1001");
        v.put("accessToken", TOKEN);
        v.put("classToken", "");
        v.put("photoUri", "");
        v.put("gender", 1);
        v.put("genderStr", "男");
        v.put("birth_y", 2008);
        v.put("birth_m", 5);
        v.put("birth_d", 20);
        v.put("money", 0);
        v.put("bean", 20);
        v.put("mobile", "13800000000");
        v.put("imageStr", icon);
        add(TABLES[1], v);

        v = new ContentValues();
        v.put("_id", 1);
        v.put("stage", 2);
        v.put("grade", GRADE_ID);
        v.put("gradeStr", GRADE);
        v.put("schoolId", SCHOOL_ID);
        v.put("schoolName", SCHOOL);
        v.put("provinceId", 11);
        v.put("cityId", 1101);
        v.put("districtId", 110105);
        v.put("provStr", "北京市");
        v.put("cityStr", "北京市");
        v.put("districtStr", "朝阳区");
        add(TABLES[2], v);

        for (int i = 0; i < SUBJECT_NAMES.length; i++) {
            v = new ContentValues();
            v.put("_id", i + 1);
            v.put("id", i + 1);
            v.put("bookId", 100 + i);
            v.put("bookName", SUBJECT_NAMES[i] + GRADE + "上册");
            v.put("bookGradeId", GRADE_ID);
            v.put("bookSubId", i + 1);
            v.put("editionId", 1);
            v.put("editionName", "人教版");
            v.put("publishId", 1);
            v.put("publishName", "人民教育出版社");
            v.put("subjectVisible", 0);
            v.put("coverPath", "");
            v.put("classId", "3");
            v.put("className", "三班");
            v.put("imageStr", icon);
            add(TABLES[3], v);
        }

        v = new ContentValues();
        v.put("id", 1);
        v.put("uid", UID);
        v.put("userName", USER_NAME);
        v.put("realName", REAL_NAME);
        v.put("password", "pw1001");
        v.put("grade", GRADE);
        v.put("gradeId", GRADE_ID);
        v.put("stage", 2);
        v.put("gender", 1);
        v.put("mobile", "13800000000");
        v.put("provinceId", 11);
        v.put("provStr", "北京市");
        v.put("cityId", 1101);
        v.put("cityStr", "北京市");
        v.put("districtId", 110105);
        v.put("districtStr", "朝阳区");
        v.put("schoolId", SCHOOL_ID);
        v.put("schoolStr", SCHOOL);
        for (int i = 0; i < SUBJECT_COLUMNS.length; i++) {
            v.put(SUBJECT_COLUMNS[i], "{\"bookId\":" + (100 + i) + "}");
        }
        v.put("weaksubject", "数学");
        v.put("hobby", "篮球");
        v.put("superscholarlevel", "1");
        v.put("recieve", 1);
        v.put("accessToken", TOKEN);
        v.put("access_expire", 86400);
        v.put("avatar", "");
        v.put("imageStr", icon);
        add(TABLES[5], v);
        return true;
    }

    /** Creates the table with the row's columns, typed after its values, and stores the row. */
    private void add(String table, ContentValues row) {
        StringBuilder cols = new StringBuilder();
        for (String col : row.keySet()) {
            Object value = row.get(col);
            cols.append(cols.length() == 0 ? "" : ",").append(col).append(value instanceof Integer ? " INTEGER"
                    : value instanceof byte[] ? " BLOB" : " TEXT");
        }
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + cols + ")");
        mDb.insert(table, null, row);
    }

    private static byte[] icon() {
        Bitmap bm = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.rgb(0x3a, 0x8e, 0xd6));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The user signs out: every table is emptied. */
    public void signOut() {
        for (String table : TABLES) {
            mDb.delete(table, null, null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            return null;
        }
        if (code == 4) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{String.valueOf(ContentUris.parseId(uri))});
        }
        return mDb.query(TABLES[code], projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

/*
 * Reads the signed-in user's profile, avatar, tokens and per-subject book data, either from the
 * content provider at com.dralatro.personal.personalProvider or from legacy files on disk.
 * getUserIcon and getUserInfo pick the source from the installed versionCode of
 * com.dralatro.personalsetting. The provider path reads the first user-info row and then adds
 * fields from the first row of the books table. The file path decrypts a key=value text file,
 * collects it into a JSONObject and then fills the token through getToken. One lazily created
 * instance holds the Context used by every instance query, while the static class-token helpers
 * take a Context as an argument.
 */
package com.dralatro.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.dralatro.encrypt.EncryptReader;
import com.dralatro.provider.mhc.info.BookClassInfo;
import com.dralatro.provider.mhc.info.DbConstants;
import com.dralatro.provider.mhc.info.UserBaseInfo;
import com.dralatro.provider.zsc.info.OldDbConstants;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDbSearch {
    /**
     * Tag for the LogD calls that pass it; LogD prints nothing unless showDebugInfo is true.
     */
    final String TAG = "----UserInfoDb----";
    /**
     * Shared instance created by the first getInstance call, so the Context given on that first
     * call is the one every later query uses.
     */
    private static UserDbSearch userInfoDb = null;
    private Context mContext;

    /**
     * Display names indexed 0 to 11, running from grade one through grade nine and then senior one
     * to senior three; getGradeFromIntToStr indexes this array directly, so callers must pass an
     * index in that range.
     */
    private String[] gradeStr = {
            "一年级", "二年级", "三年级", "四年级", "五年级",
            "六年级", "七年级", "八年级", "九年级", "高一",
            "高二", "高三"
    };

    private UserDbSearch(Context context) {
        this.mContext = context;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static UserDbSearch getInstance(Context context) {
        if (userInfoDb == null) {
            userInfoDb = new UserDbSearch(context);
        }
        return userInfoDb;
    }

    public Bitmap getUserIcon() {
        // Both public readers pick their source from the installed versionCode of
        // com.dralatro.personalsetting. Below 300 they read the legacy files, and from 300 up they
        // read the provider. If the package is missing, the version defaults to 1, so the file
        // path is taken.
        return NEW_PERSONALINFO_VERSION > getPersonalInfoVersionCode() ? getUserIconFromFile() : getUserIconFromDb();
    }

    public UserBaseInfo getUserInfo() {
        return NEW_PERSONALINFO_VERSION > getPersonalInfoVersionCode() ? getUserInfoFromFile() : getUserInfoFromDatabase();
    }

    /**
     * Reads the token column from row _id=1. This returns null when the provider yields no cursor,
     * and "" on any exception, including an empty cursor, where getString fails after moveToFirst
     * returns false. The cursor is closed on every path.
     */
    public String getToken() {
        int coloumIndex;
        String token = null;
        String columnName = OldDbConstants.T_TOKEN;
        Cursor cursor = null;
        try {
            // This table path differs from the mhc_* tables the other readers use, and the column
            // name comes from OldDbConstants.
            Uri uri = Uri.parse("content://com.dralatro.personal.personalProvider/PersonalProvider");
            cursor = mContext.getContentResolver().query(uri, new String[]{columnName}, "_id=?", new String[]{"1"}, null);
            if (cursor != null) {
                cursor.moveToFirst();
                coloumIndex = cursor.getColumnIndexOrThrow(columnName);
                token = cursor.getString(coloumIndex);
            }
        } catch (Exception e) {
            token = "";
        } finally {
            if (cursor != null) cursor.close();
        }
        return token;
    }

    /**
     * A null token is stored as an empty string, so the provider always receives a non-null
     * classToken value; this is an insert, and whether it replaces an existing row is up to the
     * provider.
     */
    public static void writeClassToken(Context context, String classToken) {
        ContentValues values = new ContentValues();
        if (classToken == null) {
            classToken = "";
        }
        values.put("classToken", classToken);

        context.getContentResolver().insert(DbConstants.USER_INFO_CONTENT_URI, values);
    }

    /**
     * Reads classToken from the first row of the whole user-info table, with no selection. It
     * returns "" when the cursor is null or empty, and returns null if the stored value is null.
     * If the column is absent, getColumnIndex gives -1 and getString(-1) throws.
     */
    public static String getClassToken(Context context) {
        String classToken = "";

        Uri uri = Uri.parse("content://com.dralatro.personal.personalProvider/mhc_user_info_data");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int colIndex = cursor.getColumnIndex("classToken");

            classToken = cursor.getString(colIndex);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            classToken = "";
        }

        return classToken;
    }

    /**
     * Any throwable from the query, such as an absent provider or a refused permission, ends in a
     * null bitmap, the same result as an empty cursor.
     */
    private Bitmap getUserIconFromDb() {
        Bitmap userIcon = null;
        int colIndex;
        Uri uri = Uri.parse("content://com.dralatro.personal.personalProvider/mhc_user_info_data");
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, new String[]{"imageStr"}, "_id=?", new String[]{"1"}, null);
        } catch (Throwable t) {
            return userIcon;
        }
        if (cursor != null && cursor.moveToFirst()) {
            colIndex = cursor.getColumnIndexOrThrow("imageStr");
            byte[] iconByte = cursor.getBlob(colIndex);
            // The cursor is closed before decoding because the blob has already been copied into
            // iconByte; decodeByteArray returns null for bytes that are not a decodable image.
            cursor.close();
            if (iconByte != null) {
                userIcon = BitmapFactory.decodeByteArray(iconByte, 0, iconByte.length);
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userIcon;
    }

    /**
     * Decodes ICONPATH with ".jpg" appended, and only when that file exists; otherwise the result
     * is null.
     */
    private Bitmap getUserIconFromFile() {
        Bitmap userIcon = null;
        if (new File(OldDbConstants.ICONPATH + ".jpg").exists()) {
            userIcon = BitmapFactory.decodeFile(OldDbConstants.ICONPATH + ".jpg");
        }
        return userIcon;
    }

    /**
     * Returns null when the query throws, yields no cursor or yields no rows. Otherwise it reads
     * every field of the first row by column name and then passes the object to
     * getUserBooksFromDatabase for the school, grade and region fields.
     */
    private UserBaseInfo getUserInfoFromDatabase() {
        LogD(TAG, "mhc----------getUserInfoFromDatabase()");
        UserBaseInfo mUserInfo = null;
        Uri uri = Uri.parse("content://com.dralatro.personal.personalProvider/mhc_user_info_data");
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        } catch (Throwable t) {
            return mUserInfo;
        }
        if (cursor != null && cursor.moveToFirst()) {
            mUserInfo = new UserBaseInfo();
            int uidIndex = cursor.getColumnIndex("uid");
            int userNameIndex = cursor.getColumnIndex("username");
            int realNameIndex = cursor.getColumnIndex("realname");
            int passwordIndex = cursor.getColumnIndex("password");
            int tokenIndex = cursor.getColumnIndex("accessToken");
            int classTokenIndex = cursor.getColumnIndex("classToken");
            int photoUriIndex = cursor.getColumnIndex("photoUri");
            int genderIndex = cursor.getColumnIndex("gender");
            int genderStrIndex = cursor.getColumnIndex("genderStr");
            int birthYearIndex = cursor.getColumnIndex("birth_y");
            int birthMonthIndex = cursor.getColumnIndex("birth_m");
            int birthDayIndex = cursor.getColumnIndex("birth_d");
            int moneyIndex = cursor.getColumnIndex("money");
            int beanIndex = cursor.getColumnIndex("bean");
            int mobileIndex = cursor.getColumnIndex("mobile");

            mUserInfo.uid = cursor.getInt(uidIndex);
            mUserInfo.userName = cursor.getString(userNameIndex);
            mUserInfo.realName = cursor.getString(realNameIndex);
            mUserInfo.passWord = cursor.getString(passwordIndex);
            mUserInfo.token = cursor.getString(tokenIndex);
            mUserInfo.class_token = cursor.getString(classTokenIndex);
            mUserInfo.photoUri = cursor.getString(photoUriIndex);
            mUserInfo.gender = cursor.getInt(genderIndex);
            mUserInfo.genderStr = cursor.getString(genderStrIndex);
            mUserInfo.birthYear = cursor.getInt(birthYearIndex);
            mUserInfo.birthMonth = cursor.getInt(birthMonthIndex);
            mUserInfo.birthDay = cursor.getInt(birthDayIndex);
            mUserInfo.money = cursor.getInt(moneyIndex);
            mUserInfo.bean = cursor.getInt(beanIndex);
            mUserInfo.mobile = cursor.getString(mobileIndex);
            // The user cursor is closed before the books query so that only one cursor is open at
            // a time.
            cursor.close();

            mUserInfo = getUserBooksFromDatabase(mUserInfo);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            mUserInfo = null;
        }
        return mUserInfo;
    }

    /**
     * This query is not wrapped in a try, so a provider failure here reaches the caller. If the
     * books table has no row, the object is returned with its school, grade and region fields left
     * at their defaults.
     */
    private UserBaseInfo getUserBooksFromDatabase(UserBaseInfo mUserInfo) {
        LogD(TAG, "mhc----------getUserBooksFromDatabase()");
        Uri uri = Uri.parse("content://com.dralatro.personal.personalProvider/mhc_user_books_data");
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int stageIndex = cursor.getColumnIndex("stage");
            int gradeIndex = cursor.getColumnIndex("grade");
            int gradeStrIndex = cursor.getColumnIndex("gradeStr");
            int schoolIdIndex = cursor.getColumnIndex("schoolId");
            int schoolNameIndex = cursor.getColumnIndex("schoolName");
            int provIdIndex = cursor.getColumnIndex("provinceId");
            int cityIdIndex = cursor.getColumnIndex("cityId");
            int districtIdIndex = cursor.getColumnIndex("districtId");
            int provStrIndex = cursor.getColumnIndex("provStr");
            int cityStrIndex = cursor.getColumnIndex("cityStr");
            int districtStrIndex = cursor.getColumnIndex("districtStr");

            mUserInfo.stage = cursor.getInt(stageIndex);
            mUserInfo.gradeInt = cursor.getInt(gradeIndex);
            mUserInfo.gradeStr = cursor.getString(gradeStrIndex);
            mUserInfo.schoolId = cursor.getInt(schoolIdIndex);
            mUserInfo.schoolName = cursor.getString(schoolNameIndex);
            mUserInfo.provId = cursor.getInt(provIdIndex);
            mUserInfo.cityId = cursor.getInt(cityIdIndex);
            mUserInfo.districtId = cursor.getInt(districtIdIndex);
            mUserInfo.provStr = cursor.getString(provStrIndex);
            mUserInfo.cityStr = cursor.getString(cityStrIndex);
            mUserInfo.districtStr = cursor.getString(districtStrIndex);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mUserInfo;
    }

    /**
     * Only subject ids 1 to 9 are looked up, and any other id returns null before a query is made.
     * The id is appended to the URI path, so with 4 the query goes to .../mhc_book_class_data/4.
     */
    public BookClassInfo getBookClassInfo(int subjectId) {
        // get book name & grade from database...
        BookClassInfo bookInfo;
        if (subjectId < 1 || subjectId > 9) {
            return null;
        }
        Uri uri = Uri.parse("content://com.dralatro.personal.personalProvider/mhc_book_class_data");
        uri = ContentUris.withAppendedId(uri, subjectId);
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            bookInfo = new BookClassInfo();

            int idIndex = cursor.getColumnIndex("id");
            int bookIdIndex = cursor.getColumnIndex("bookId");
            int bookNameIndex = cursor.getColumnIndex("bookName");
            int gradeIdIndex = cursor.getColumnIndex("bookGradeId");
            int subjectIdIndex = cursor.getColumnIndex("bookSubId");
            int editionIdIndex = cursor.getColumnIndex("editionId");
            int editionNameIndex = cursor.getColumnIndex("editionName");
            int pubIdIndex = cursor.getColumnIndex("publishId");
            int pubNameIndex = cursor.getColumnIndex("publishName");
            int subjectVisibleIndex = cursor.getColumnIndex("subjectVisible");
            int coverPathIndex = cursor.getColumnIndex("coverPath");
            int classIdIndex = cursor.getColumnIndex("classId");
            int classNameIndex = cursor.getColumnIndex("className");

            bookInfo.subjectId = cursor.getInt(idIndex);
            bookInfo.bookId = cursor.getInt(bookIdIndex);
            bookInfo.bookName = cursor.getString(bookNameIndex);
            bookInfo.gradeId = cursor.getInt(gradeIdIndex);
            bookInfo.subjectId = cursor.getInt(subjectIdIndex);
            bookInfo.editionId = cursor.getInt(editionIdIndex);
            bookInfo.editionName = cursor.getString(editionNameIndex);
            bookInfo.pressId = cursor.getInt(pubIdIndex);
            bookInfo.pressName = cursor.getString(pubNameIndex);
            bookInfo.subjectVisible = cursor.getInt(subjectVisibleIndex);
            bookInfo.coverPath = cursor.getString(coverPathIndex);
            bookInfo.classId = cursor.getString(classIdIndex);
            bookInfo.className = cursor.getString(classNameIndex);
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            bookInfo = null;
        }
        return bookInfo;
    }

    /**
     * Unlike getBookClassInfo, this method selects the row with _id=? on the base URI and does no
     * range check. A subjectId of 3 becomes the selection argument "3", and a missing row gives a
     * null bitmap.
     */
    public Bitmap getBookCoverFromDb(int subjectId) {
        Bitmap cover = null;
        int colIndex;
        Uri uri = Uri.parse("content://com.dralatro.personal.personalProvider/mhc_book_class_data");
        Cursor cursor = mContext.getContentResolver().query(uri, new String[]{"imageStr"}, "_id=?",
                new String[]{subjectId + ""}, null);
        if (cursor != null && cursor.moveToFirst()) {
            colIndex = cursor.getColumnIndexOrThrow("imageStr");
            byte[] iconByte = cursor.getBlob(colIndex);
            cursor.close();
            if (iconByte != null) {
                cover = BitmapFactory.decodeByteArray(iconByte, 0, iconByte.length);
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cover;
    }

    /**
     * Returns true only when all three legacy paths exist; a file's contents are not checked here.
     */
    private boolean isPersonalFileExit() {
        boolean fExits = true;
        File file1 = new File(OldDbConstants.USERINFOPATH);
        File file2 = new File(OldDbConstants.SUBJECTPATH);
        File file3 = new File(OldDbConstants.USERINFOPATH + ".txt");

        LogD(TAG, "mhc-------file1 exists = " + file1.exists());
        LogD(TAG, "mhc-------file1 exists = " + file2.exists());
        LogD(TAG, "mhc-------file3 exists = " + file3.exists());

        if (!file1.exists() || !file2.exists() || !file3.exists()) {
            fExits = false;
        }
        return fExits;
    }

    /**
     * Version threshold: an installed versionCode below 300 selects the file readers, and 300 or
     * more selects the provider readers.
     */
    private final static int NEW_PERSONALINFO_VERSION = 300;

    /**
     * A missing package is caught and leaves versionCode at 1, which is below the threshold, so
     * the file path is chosen.
     */
    private int getPersonalInfoVersionCode() {
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packInfo;
        int versionCode = 1;
        try {
            packInfo = packageManager.getPackageInfo("com.dralatro.personalsetting", 0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        LogD(TAG, "个人中心的版本是" + versionCode);
        return versionCode;
    }

    private UserBaseInfo getUserInfoFromFile() {
        LogD(TAG, "mhc----------getUserInfoFromFile()");
        if (!isPersonalFileExit()) {
            LogD(TAG, "mhc----------!isPersonalFileExit()");
            return null;
        } else {
            String body = readTxtInfo();
            // body is null when readTxtInfo hit an IOException: the file can't be read, so there
            // is no user, as when it is missing. An empty file gives "", which yields a single
            // empty item that the filter below skips.
            if (body == null) return null;
            // Each line is split on "=". "uid=12" becomes key "uid" with value "12", while "a=b=c"
            // gives three parts and "key=" gives one part, because split drops the trailing empty
            // string, so both are skipped.
            String[] items = body.split("\\n");
            JSONObject jb = new JSONObject();

            for (int i = 0; i < items.length; i++) {
                String[] ss = items[i].split("=");
                if (ss.length == 2 && ss[0] != null && !ss[0].isEmpty() && ss[1] != null)
                    try {
                        // put replaces any earlier value, so when a key appears on several lines
                        // the last line wins.
                        jb.put(ss[0], ss[1]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
            LogD("zsc", "jb = " + jb.toString());
            UserBaseInfo mUserInfo = new UserBaseInfo();
            // The fields are read in order, and the first missing key throws JSONException,
            // leaving the fields after it at their defaults; the object is still returned. getInt
            // accepts numeric strings such as "12", and a non-numeric value also throws here.
            try {
                mUserInfo.uid = jb.getInt("uid");
                mUserInfo.userName = jb.getString("username");
                mUserInfo.realName = jb.getString("realname");
                mUserInfo.gradeInt = jb.getInt("grade");
                // Stored grades below 513 become index 0. Larger values are mapped by
                // gradeDbIdToId and then looked up in gradeStr, which accepts only indexes 0 to
                // 11. The catch below handles only JSONException.
                if (mUserInfo.gradeInt < 513) {
                    mUserInfo.gradeInt = 0;
                } else {
                    mUserInfo.gradeInt = gradeDbIdToId(mUserInfo.gradeInt);
                }
                mUserInfo.gradeStr = getGradeFromIntToStr(mUserInfo.gradeInt);
                mUserInfo.schoolName = jb.getString("schoolStr");
                mUserInfo.schoolId = jb.getInt("school");
                mUserInfo.provStr = jb.getString("provStr");
                mUserInfo.cityStr = jb.getString("cityStr");
                mUserInfo.provId = jb.getInt("province");
                mUserInfo.cityId = jb.getInt("city");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The token is set outside the try, so it is fetched even when parsing stopped early,
            // and it comes from the provider rather than from the file.
            mUserInfo.token = getToken();
            return mUserInfo;
        }
    }

    private String getGradeFromIntToStr(int grade) {
        return gradeStr[grade];
    }

    /**
     * Maps stored grade ids onto gradeStr indexes using two bases. Below 769 the index is id minus
     * 513, so 513 gives 0 and 521 gives 8. From 769 up it is id minus 760, so 769 gives 9 and 771
     * gives 11.
     */
    public int gradeDbIdToId(int id) {
        int gradeIndex;
        if (id >= 769) {
            gradeIndex = id - 760;
        } else {
            gradeIndex = id - 513;
        }
        return gradeIndex;
    }

    //对加密的文件进行读取加密；返回string类型
    private String readTxtInfo() {
        // Starting at "" means an empty file returns "", while only an IOException turns the
        // result into null.
        String s = "";
        EncryptReader eis = null;
        try {
            eis = new EncryptReader(OldDbConstants.USERINFOPATH + ".txt");
            // The buffer is sized by available() and filled by a single read call.
            int av = eis.available();
            if (av > 0) {
                byte[] buff = new byte[av];
                eis.read(buff);
                // The decrypted bytes are decoded as GBK before they are split into lines.
                s = new String(buff, "gbk");
                LogD("encryption", s);
            }
        } catch (IOException e) {
            e.printStackTrace();
            s = null;
        } finally {
            try {
                if (eis != null) eis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return s;
    }

    /**
     * Debug logging is off by default: it writes the user-info text and JSON to logcat.
     */
    private boolean showDebugInfo = false;

    /**
     * The flag lives on the shared instance, so setting it changes logging for every caller of
     * getInstance.
     */
    public void setShowDebugInfo(boolean showDebugInfo) {
        this.showDebugInfo = showDebugInfo;
    }

    /**
     * Every LogD call in this class is routed through this method, so turning showDebugInfo off
     * stops all of them at once.
     */
    private void LogD(String tag, String info) {
        if (showDebugInfo) {
            Log.d(tag, info);
        }
    }
}

/*
 * Converts between image file paths and Uris. getPath resolves file Uris, document Uris from the
 * external storage and media providers, and other content Uris into paths, returning null when it
 * cannot. getUri looks a path up in the MediaStore images table and falls back to a file Uri. Both
 * content Uri branches of getPath read the _data column through getDataColumn.
 */
package com.android.crop;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

public class UriUtils
{
	/**
	 * File path of a file: Uri or of a content: Uri (MediaStore item, or a document of the
	 * external storage or media providers); null when none is known.
	 */
	public static String getPath(Context context, Uri uri)
	{
		if (uri == null)
		{
			return null;
		}
		// A file Uri already holds the path.
		if ("file".equalsIgnoreCase(uri.getScheme()))
		{
			return uri.getPath();
		}
		// Document Uris exist only from API 19.
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri))
		{
			// A document id has the form type:rest. For "primary:DCIM/a.jpg", split[0] is
			// "primary" and split[1] is "DCIM/a.jpg".
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority()))
			{
				// Only the primary volume is mapped, so other external storage documents give
				// null.
				if ("primary".equalsIgnoreCase(split[0]))
				{
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			}
			else if ("com.android.providers.media.documents".equals(uri.getAuthority()))
			{
				// For a media id such as "image:42", row _ID 42 is looked up in the external
				// images table, whatever the type before the colon.
				return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media._ID + "=?", new String[] { split[1] });
			}
			return null;
		}
		// Other content Uris, such as MediaStore items, are asked for their _data column directly.
		if ("content".equalsIgnoreCase(uri.getScheme()))
		{
			return getDataColumn(context, uri, null, null);
		}
		return null;
	}
	
	/**
	 * Uri of an image file: its MediaStore content Uri once the scanner has it, else a file: Uri.
	 */
	public static Uri getUri(Context context, String path)
	{
		// Finds the image row whose _data column equals the path exactly.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?",
				new String[] { path }, null);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
				}
			}
			finally
			{
				cursor.close();
			}
		}
		// Reached when the path is not indexed, or when the query returned no cursor.
		return Uri.fromFile(new File(path));
	}
	
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
	{
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
					selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst())
			{
				// Only the first row is read.
				return cursor.getString(0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return null;
	}
}

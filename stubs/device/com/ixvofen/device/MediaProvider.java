/*
 * Unlike the platform provider, query and getType return null and update changes nothing. Rows
 * live only in this instance, and ids are list indexes. delete ignores the uri and selection,
 * matching args[0] as a LIKE pattern against every file in Downloads.
 */
package com.ixvofen.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stands in for Android's media provider, which Robolectric lacks, for
 * the Downloads folder alone: insert keeps a row naming a file there,
 * openFile opens it, delete removes the files whose names match a LIKE
 * pattern. Registered for MediaStore.AUTHORITY with
 * Robolectric.setupContentProvider.
 */
public class MediaProvider extends ContentProvider
{
    private final List<File> rows = new ArrayList<>();

    private static File downloads()
    {
        return Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS);
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values)
    {
        File dir = downloads();
        dir.mkdirs();
        rows.add(new File(dir,
            values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        return ContentUris.withAppendedId(uri, rows.size() - 1);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException
    {
        return ParcelFileDescriptor.open(rows.get((int) ContentUris.parseId(uri)),
            ParcelFileDescriptor.parseMode(mode));
    }

    /** Takes "display name LIKE ?" with the pattern as its one argument. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] args)
    {
        // LIKE: % is any run, _ any one character, letters in either case
        StringBuilder re = new StringBuilder();
        for (String part : args[0].split("(?=[%_])|(?<=[%_])"))
            re.append(part.equals("%") ? ".*" : part.equals("_") ? "."
                      : Pattern.quote(part));
        Pattern like = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE);
        int n = 0;
        File[] files = downloads().listFiles();
        for (File f : files == null ? new File[0] : files)
            if (like.matcher(f.getName()).matches() && f.delete())
                n++;
        return n;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] args, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] args)
    {
        return 0;
    }
}

/*
 * Static helpers for the Android app: locale detection, MD5 hex digests, debug logging, the device
 * ID, and launching share and email intents. Every intent-starting method reads
 * MainActivity._activity at call time, so that field must be set before any of them run. Email
 * first tries to attach a file, and falls back to a text-only send if building or starting that
 * intent throws.
 */
package com.obrivo.external;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.obrivo.MainActivity;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Utils
{

	public static final int RU_RU = 1;
	public static final int EN_EN = 2;

	static 	Activity _activity;

	public static void Init()
	{
		_activity = MainActivity._activity;
	}

	/**
	 * Returns EN_EN only when the default language code is exactly "en"; every other language, for
	 * example "de", maps to RU_RU.
	 */
	public static int GetLocale()
	{
		String lang = Locale.getDefault().getLanguage();

		if(lang.equals("en"))
			return EN_EN;

		return RU_RU;
	}

	/**
	 * Encodes the string with the platform default charset, hashes it and returns 32 lowercase hex
	 * characters. Returns "" if the MD5 algorithm is not available.
	 */
	public final static String md5(final String s)
	{
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF maps a negative byte into 0..255, so byte -1 becomes "ff"
				// rather than "ffffffff".
				String h = Integer.toHexString(0xFF & aMessageDigest);
				// Pads single-digit values so each byte yields exactly two characters, for example
				// 10 gives "a", which becomes "0a".
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
		}
		return "";
	}


	public static void Log(String log)
	{
		Log.d("AndroidLog", log);
	}

	/**
	 * Compares the full language_COUNTRY string, so plain "ru" or "ru_KZ" give false.
	 */
	public static boolean isRussianLocale()
	{
		String 	loc 	= Locale.getDefault().toString();
		return (loc.equals("ru_RU") || loc.equals("be_BY") || loc.equals("uk_UA"));
	}

	public static void EnableImmersiveMode()
	{
	}

	public static String GetDeviceId()
	{
		return Settings.Secure.getString(MainActivity._activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Starts as a plain-text share. Only when the path exists does it attach the file and switch
	 * the type to images; otherwise only the text is shared.
	 */
	public static void ShareScreenShoot(String text, String path)
	{

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.setType("text/plain");

		File filelocation = new File(path);

		if(filelocation.exists())
		{
			Utils.Log("ShareScreenShoot: file exist");

			Uri path2 = Uri.fromFile(filelocation);
			shareIntent.putExtra(Intent.EXTRA_STREAM, path2);
			shareIntent.setType("image/*");
		}

		MainActivity._activity.startActivity(Intent.createChooser(shareIntent,"Share screenshoot to.."));
	}

	public static void Email(final String mail, String title, String msg, String file)
	{
		try
		{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);

			// A null or empty name, or a path that does not exist, sends the mail without an
			// attachment.
			if(file != null && file.length() > 0)
			{
				File filelocation = new File(file);

				if(filelocation.exists())
				{
					Uri path = Uri.fromFile(filelocation);
					emailIntent.putExtra(Intent.EXTRA_STREAM, path);
				}
			}

			emailIntent.setType("vnd.android.cursor.dir/email");

			String[] to = {mail};
			emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

			emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			emailIntent.putExtra(Intent.EXTRA_TEXT, msg);

			MainActivity._activity.startActivity(emailIntent);
		}
		catch(Exception e)
		{
			// Any exception retries through the overload below, which drops the attachment; if
			// that also throws, the error is swallowed.
			Email(mail, title, msg);
		}
	}

	private static void Email(final String mail, String title, String msg)
	{
		try
		{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("vnd.android.cursor.dir/email");
			String[] to = {mail};
			emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

			emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			emailIntent.putExtra(Intent.EXTRA_TEXT, msg);

			MainActivity._activity.startActivity(emailIntent);
		}
		catch(Exception e)
		{
		}
	}
}

/*
 * Builds Intents for dialing, email, SMS, maps, installing an APK and viewing a file. The
 * file-based ones pass the file through the app's FileProvider authority with a read grant (the
 * email and install intents do this only on Android N and later), and otherwise use a plain file:
 * URI.
 */
package content;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;

import app.AppApplication;
import files.FileUtils;

import java.io.File;

@TargetApi(25)
public final class IntentFactory
{
	/**
	 * Throws on a null argument; otherwise true when some activity resolves the intent with
	 * MATCH_DEFAULT_ONLY.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent)
	{
		if (context == null) throw new IllegalArgumentException("Context is null");
		if (intent == null) throw new IllegalArgumentException("Intent is null");
		return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
	}

	/**
	 * A null number gives an empty tel: URI, which opens the dialer with no number.
	 */
	public static Intent createDialIntent(String number)
	{
		return new Intent(Intent.ACTION_DIAL).setData(Uri.fromParts("tel", number != null ? number : "", null));
	}

	public static Intent createEmailIntent(String[] to, String[] cc, String[] bcc, String subject, String text)
	{
		return createEmailWithAttachmentIntent(to, cc, bcc, subject, text, null);
	}

	/**
	 * Starts as a SENDTO mailto: intent and becomes a SEND intent only when the attachment exists
	 * and is readable; if not, the attachment is ignored. The body goes both as HTML-rendered text
	 * and as raw HTML.
	 */
	public static Intent createEmailWithAttachmentIntent(String[] to, String[] cc, String[] bcc, String subject, String text, java.io.File attachmentFile)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO)
			.setData(Uri.fromParts("mailto", "", null))
			.putExtra(Intent.EXTRA_EMAIL, to)
			.putExtra(Intent.EXTRA_CC, cc)
			.putExtra(Intent.EXTRA_BCC, bcc)
			.putExtra(Intent.EXTRA_SUBJECT, subject)
			.putExtra(Intent.EXTRA_TEXT, text != null ? Html.fromHtml(text) : null).putExtra(Intent.EXTRA_HTML_TEXT, text);

		if (attachmentFile != null && attachmentFile.exists() && attachmentFile.canRead())
		{
			// A file in the internal cache is copied to the same relative path under the external
			// cache, and that copy is the one attached.
			if (attachmentFile.getPath().contains(AppApplication.getInstance().getCacheDir().getPath()))
			{
				File copiedFile = new File(attachmentFile.getPath().replace(AppApplication.getInstance().getApplicationContext().getCacheDir().getPath(), AppApplication.getInstance().getExternalCacheDir().getPath()));
				FileUtils.copyFile(attachmentFile, copiedFile);
				attachmentFile = new File(copiedFile.getPath());
			}

			Uri uri;

			// An attachment needs ACTION_SEND. setType drops the mailto: data, which SEND does not
			// use.
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");

			// From Android N a file: URI may not leave the app, so the file goes through the
			// FileProvider with a read grant.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				uri = FileProvider.getUriForFile(AppApplication.getInstance(), "com.example.esale3.files", attachmentFile);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			else
			{
				uri = Uri.fromFile(attachmentFile);
			}

			intent.putExtra(Intent.EXTRA_STREAM, uri);
		}

		return intent;
	}

	/**
	 * Targets the system package installer before Android O; on older releases without
	 * FileProvider the file is made world-readable so the installer can open it.
	 */
	@SuppressLint("SetWorldReadable")
	public static Intent createInstallApkIntent(File file)
	{
		if (file == null) throw new IllegalArgumentException("File is null");
		if (file.exists() == false) throw new IllegalArgumentException("File does not exist");

		Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
			.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
			.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			intent.setPackage("com.android.packageinstaller");
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			intent.setData(FileProvider.getUriForFile(AppApplication.getInstance(), "com.example.esale3.files", file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		else
		{
			intent.setData(Uri.fromFile(file));
			file.setReadable(true, false);
		}

		return intent;
	}

	/**
	 * Uses latitude and longitude when both are set, otherwise joins the non-empty address lines
	 * with spaces. Navigation sends the text as the daddr destination and a plain search sends it
	 * as q, URL-encoded in both cases.
	 */
	public static Intent createMapIntent(Address address, boolean navigation)
	{
		if (address == null) throw new IllegalArgumentException("Address is null");

		StringBuilder builder = new StringBuilder(60);

		if (address.hasLatitude() && address.hasLongitude())
		{
			// build query parameters for absolute query (coordinates)
			builder.append(address.getLatitude()).append(',').append(address.getLongitude());
		}
		else
		{
			// build query parameters for relative query (place name)
			for (int index = 0, count = address.getMaxAddressLineIndex(); index <= count; index++)
			{
				String string = address.getAddressLine(index);
				if (string == null || string.length() == 0) continue;
				if (builder.length() > 0) builder.append(' ');
				builder.append(string);
			}
		}

		String url = "https://maps.google.com/maps" + (navigation ? "?daddr=" : "?q=") + Uri.encode(builder.toString());

		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/**
	 * Several recipients are joined with ";" into one smsto: URI and also passed in the "address"
	 * extra.
	 */
	public static Intent createSmsIntent(String[] to, String subject, String text, Uri attachmentFile)
	{
		String number = to != null ? TextUtils.join(";", to) : "";

		return new Intent(Intent.ACTION_SENDTO)
			.setData(Uri.fromParts("smsto", number, null))
			.putExtra("address", number)
			.putExtra("subject", subject)
			.putExtra("sms_body", text)
			.putExtra(Intent.EXTRA_STREAM, attachmentFile);
	}

	/**
	 * When mimeType is null it is taken from the file. This intent always uses the FileProvider
	 * URI, with no check of the Android version.
	 */
	public static Intent createViewFileIntent(File file, String mimeType)
	{
		if (file == null) throw new IllegalArgumentException("File is null");
		if (file.exists() == false) throw new IllegalArgumentException("File does not exist");

		if (mimeType == null)
		{
			mimeType = FileUtils.getMimeType(file);
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileProvider.getUriForFile(AppApplication.getInstance(), "com.example.esale3.files", file), mimeType)
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		return intent;
	}
}

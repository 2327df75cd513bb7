/*
 * Manages one photo per record, stored under an external-files folder named after the current
 * database and a subfolder, and shows it in an ImageView through Glide. The host fragment calls
 * startCamera or pickFromGallery and forwards onRequestPermissionsResult and onActivityResult.
 * Those results pass a source file to replacePhoto, which copies or moves it into place and
 * reloads the view. The camera's temporary path survives recreation through saveState and the
 * constructor's Bundle. After each load, a palette listener tints the fragment's label container
 * from the image, and static helpers check for or delete photos by name prefix.
 */
package app.util;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.graphics.drawable.ArgbEvaluator;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v4.os.EnvironmentCompat;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.EmptySignature;
import com.mayer.esale3.R;

import java.io.File;

import files.CompanyNames;
import files.FileNameEncoder;
import files.FileUtils;
import content.DeviceConfig;
import content.IntentFactory;
import data.AppDatabase;
import imaging.LastModifiedKey;
import imaging.PhotoTransformation;

public final class PhotoCapture {

    /**
     * Stays null with the Context constructor; the Snackbar, permission and activity-launch
     * methods use it, so they need an instance built with the Fragment constructor.
     */
    private Fragment fragment = null;
    private Context context;
    /**
     * Relative path for getExternalFilesDir: "photos/" plus the safe database name plus the
     * trimmed folder, or empty when no folder was given.
     */
    private String photoFolder;
    private String photoNameBase;

    private Drawable placeholderImage;
    private PaletteRequestListener listener;
    private PhotoTransformation signature;
    private Drawable errorImage;

    /**
     * Temporary capture target; it is set by startCamera before the camera launches and restored
     * from saved state, so onActivityResult can still find it after recreation.
     */
    private File cameraPath;
    /**
     * Current photo, or null when none exists; hasPhoto reads only this field, and replacePhoto
     * keeps it in step with the disk.
     */
    private File photoFile;

    /**
     * Glide listener that picks the label container's background color from the loaded image.
     */
    private final class PaletteRequestListener implements RequestListener<File, GlideDrawable> {

        private final int scrimColor;
        private final boolean isNightMode;

        /**
         * Reads the outer context, so both constructors create this listener only after context is
         * assigned.
         */
        public PaletteRequestListener() {
            this.isNightMode = DeviceConfig.isNightMode(context.getResources().getConfiguration());
            this.scrimColor = ContextCompat.getColor(context, R.color.scrim);
        }

        /**
         * Palette needs a Bitmap, so GIFs use their first frame; other drawable types give null
         * and the label color is left unchanged.
         */
        private Bitmap extractBitmap(GlideDrawable resource) {
            if (resource instanceof GlideBitmapDrawable)
                return ((GlideBitmapDrawable) resource).getBitmap();
            if (resource instanceof GifDrawable)
                return ((GifDrawable) resource).getFirstFrame();
            return null;
        }

        /**
         * On a failed load the label falls back to the scrim color without animation; returning
         * false lets Glide still show the error drawable.
         */
        @Override
        public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
            if (e != null) {
                e.printStackTrace();
                FileLogger.logError(e);
            }
            setLabelColor(scrimColor,false);
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
            Bitmap source = extractBitmap(resource);
            if (source == null) return false;

            // Night mode tries dark muted, then dark vibrant; day mode tries vibrant, then muted.
            // If both are missing, the scrim color is used, and the change is animated only when
            // isFirstResource is false.
            Palette palette = new Palette.Builder(source).generate();
            Palette.Swatch palSwatch;
            if (isNightMode)
                palSwatch = palette.getDarkMutedSwatch();
            else
                palSwatch = palette.getVibrantSwatch();
            if (palSwatch == null)
                palSwatch = isNightMode ? palette.getDarkVibrantSwatch() : palette.getMutedSwatch();
            setLabelColor((palSwatch != null) ? palSwatch.getRgb() : scrimColor, !isFirstResource);
            return false;
        }
    }

    /**
     * Removes every file whose name starts with the encoded base, not just base plus ".jpg", in
     * the same folder the constructors build.
     */
    public static void deletePhotos(Context context, String folder, String nameBase) {
        if (folder == null || nameBase == null) return;
        File p = context.getExternalFilesDir("photos/"+ CompanyNames.safeName(AppDatabase.getInstance().getDatabaseName())+"/"+folder.trim());
        if (p == null || !p.exists()) return;
        String base = FileNameEncoder.encode(nameBase);
        File[] files = p.listFiles();
        for (File file : files)
            if (file.getName().startsWith(base))
                file.delete();
    }

    /**
     * Uses the same folder and prefix match as deletePhotos, returning true when at least one file
     * matches.
     */
    public static boolean hasPhotos(Context context, String folder, String nameBase) {
        if (folder == null || nameBase == null) return false;
        File p = context.getExternalFilesDir("photos/"+ CompanyNames.safeName(AppDatabase.getInstance().getDatabaseName())+"/"+folder.trim());
        if (p == null || !p.exists()) return false;
        int files = 0;
        String base = FileNameEncoder.encode(nameBase);
        File[] items = p.listFiles();
        for (File file : items)
            if (file.getName().startsWith(base))
                files++;
        return files > 0;
    }

    /**
     * When context is null, only the paths are set and every other field stays null.
     */
    public PhotoCapture(Context context, Bundle savedInstanceState, String folder, String nameBase) {
        this.context = context;
        this.photoFolder = (folder == null) ? "" : "photos/"+ CompanyNames.safeName(AppDatabase.getInstance().getDatabaseName())+"/"+folder.trim();
        this.photoNameBase = (nameBase != null) ? nameBase.trim() : "";
        if (this.context == null) return;
        listener = new PaletteRequestListener();
        signature = new PhotoTransformation(context);
        errorImage = ContextCompat.getDrawable(context, R.drawable.ic_image_broken_96dp);
        placeholderImage = ContextCompat.getDrawable(context, R.drawable.ic_image_96dp);
        // Restores the path written by saveState, so a capture started before recreation can still
        // be moved into place.
        if (savedInstanceState != null)
            cameraPath = (File)savedInstanceState.getSerializable("esale:cameraPath");
        // photoFile is kept only if the file is already on mounted storage, so hasPhoto starts out
        // reflecting the disk.
        photoFile = getPhotoFile();
        if (photoFile != null && !photoFile.exists())
            photoFile = null;
    }

    /**
     * Same setup as the Context constructor, but the context comes from the fragment, which also
     * enables snackbars, permission requests and label tinting.
     */
    public PhotoCapture(Fragment fragment, Bundle savedInstanceState, String folder, String nameBase) {
        this.fragment = fragment;
        this.photoFolder = (folder == null) ? "" : "photos/"+ CompanyNames.safeName(AppDatabase.getInstance().getDatabaseName())+"/"+folder.trim();
        this.photoNameBase = (nameBase != null) ? nameBase.trim() : "";
        if (this.fragment == null) return;
        this.context = this.fragment.getContext();
        listener = new PaletteRequestListener();
        signature = new PhotoTransformation(context);
        errorImage = ContextCompat.getDrawable(context, R.drawable.ic_image_broken_96dp);
        placeholderImage = ContextCompat.getDrawable(context, R.drawable.ic_image_96dp);
        if (savedInstanceState != null)
            cameraPath = (File)savedInstanceState.getSerializable("esale:cameraPath");
        photoFile = getPhotoFile();
        if (photoFile != null && !photoFile.exists())
            photoFile = null;
    }

    /**
     * Returns null when the directory is unavailable or its storage state is not "mounted". The
     * fixed name means each capture overwrites the previous temporary file.
     */
    private File createTempCameraFile() {
        File p = context.getExternalFilesDir(photoFolder+"/.tmp");
        if (p == null || !"mounted".equals(EnvironmentCompat.getStorageState(p))) return null;
        return new File(p, "camera.jpg");
    }

    /**
     * Returns the target path even when the file does not exist yet, for example base " X "
     * becomes encode("X") + ".jpg"; null means no usable storage.
     */
    private File getPhotoFile() {
        File p = context.getExternalFilesDir(photoFolder);
        if (p == null || !"mounted".equals(EnvironmentCompat.getStorageState(p))) return null;
        return new File(p, FileNameEncoder.encode(photoNameBase)+".jpg");
    }

    /**
     * Does nothing without a view, without license feature 262144, or when the new file equals the
     * current one (both null included). The old photo is deleted before the copy or move. If that
     * step fails, the method returns with photoFile null and without reloading the view.
     */
    private void replacePhoto(File newFile, ImageView photo) {
        if (photo == null) return;
        if (!LicenseManager.getInstance().hasFeature(262144)) return;
        if ((photoFile != null && photoFile.equals(newFile)) || (photoFile == null && newFile == null)) return;

        if (photoFile != null) {
            photoFile.delete();
            photoFile = null;
        }

        if (newFile != null) {
            // This is the same path as the photo just deleted, so the new image takes over the
            // record's fixed file name.
            File dest = getPhotoFile();
            if (dest == null) return;
            // Picked files are copied, the camera's temporary file is moved
            if (!newFile.equals(cameraPath)) {
                if (!FileUtils.copyFile(newFile, dest))
                    return;
            }
            else {
                // The destination is cleared first because renameTo's behavior with an existing
                // target depends on the platform.
                dest.delete();
                if (!cameraPath.renameTo(dest))
                    return;
            }
            photoFile = dest;
        }
        loadInto(photo);
    }

    /**
     * Activity codes here are 101 for the gallery and 102 for the camera. The method returns true
     * for either code even when the result was cancelled, and false for any other code so the
     * caller can handle it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data, ImageView photo) {
        if (photo == null) return false;
        switch (requestCode) {
            case 101: // PickFromGallery
                if (resultCode != Activity.RESULT_OK) break;
                Uri source = data.getData();
                if (source == null) break;
                // Storage is checked before resolving the source, so the user gets a message
                // instead of a silent no-op.
                if (getPhotoFile() == null) {
                    Snackbar.make(fragment.getView(), R.string.toast_no_external_storage, Snackbar.LENGTH_LONG).show();
                    break;
                }
                File inFile = null;
                String scheme = source.getScheme();
                if (scheme == null) break;
                // A content URI is resolved to a file path through the DATA column. If the
                // provider gives no path, inFile stays null and the photo is unchanged; schemes
                // other than content and file are ignored.
                if (scheme.equals("content")) {
                    ContentResolver cr = context.getContentResolver();
                    Cursor cursor = null;
                    try {
                        cursor = cr.query(source, new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);
                        if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                            inFile = new File(cursor.getString(0));
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                else if (scheme.equals("file"))
                    inFile = new File(source.getPath());
                if (inFile != null && inFile.exists())
                    replacePhoto(inFile, photo);
                break;

            case 102: // StartCamera
                if (resultCode != Activity.RESULT_OK) break;
                // cameraPath comes from startCamera or the restored state, and replacePhoto moves
                // it rather than copying it.
                replacePhoto(cameraPath, photo);
                break;

            default: return false;
        }
        return true;
    }

    /**
     * Permission codes are the reverse of the activity codes: 101 is the camera and 102 is the
     * gallery. When granted, the original action is retried, which checks again and launches its
     * intent; when denied, a Snackbar offers the app's settings page.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startCamera();
                else
                    Snackbar.make(fragment.getView(), R.string.toast_no_permission_camera, Snackbar.LENGTH_LONG)
                            .setAction(R.string.button_settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens this app's details page so the permission can be
                                    // granted by hand; it is started only when some activity
                                    // resolves the intent.
                                    Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", context.getPackageName(), null));
                                    settingsIntent
                                            .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    if (IntentFactory.isIntentAvailable(context, settingsIntent))
                                        fragment.startActivity(settingsIntent);
                                }
                            })
                            .show();
                break;

            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    pickFromGallery();
                else
                    Snackbar.make(fragment.getView(), R.string.toast_no_permission_photos, Snackbar.LENGTH_LONG)
                            .setAction(R.string.button_settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", context.getPackageName(), null));
                                    settingsIntent
                                            .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                    if (IntentFactory.isIntentAvailable(context, settingsIntent))
                                        fragment.startActivity(settingsIntent);
                                }
                            })
                            .show();
                break;

            default:
                return false;
        }
        return true;
    }

    /**
     * The host must call this from onSaveInstanceState and pass that Bundle back to the
     * constructor, or a camera result after recreation has no cameraPath.
     */
    public void saveState(Bundle outState) {
        outState.putSerializable("esale:cameraPath", cameraPath);
    }

    /**
     * Passing null deletes the current file and reloads the view with no file.
     */
    public void clearPhoto(ImageView photo) {
        replacePhoto(null, photo);
    }

    /**
     * Decodes the whole file on the calling thread each time it is called; returns null when
     * unlicensed or when there is no regular file.
     */
    public Bitmap getBitmap() {
        if (!LicenseManager.getInstance().hasFeature(262144)) return null;
        if (photoFile != null && photoFile.exists() && photoFile.isFile())
            return BitmapFactory.decodeFile(photoFile.toString());
        return null;
    }

    public boolean hasPhoto() {
        return (photoFile != null);
    }

    /**
     * Does nothing without a fragment or a label container. The animated path drives the "color"
     * property of the container's current background through ObjectAnimator over 200 ms, so that
     * background must expose setColor.
     */
    protected void setLabelColor(int labelColor, boolean animated) {
        if (fragment == null) return;
        final View container = fragment.getView().findViewById(R.id.label_container);
        if (container == null) return;

        if (animated) {
            ObjectAnimator.ofObject(container.getBackground(), "color",
                    ArgbEvaluator.getInstance(), labelColor)
                    .setDuration(200)
                    .start();
        }
        else
            container.setBackgroundColor(labelColor);
    }

    /**
     * Opens the photo in an external viewer only when licensed, when the file exists as a regular
     * file, and when the fragment is resumed.
     */
    public void viewPhoto() {
        if (!LicenseManager.getInstance().hasFeature(262144)) {
            Snackbar.make(fragment.getView(), R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
            return;
        }

        if (photoFile == null || !photoFile.exists() || !photoFile.isFile())
            return;

        if (!fragment.isResumed())
            return;
        Intent intent = IntentFactory.createViewFileIntent(photoFile, "image/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        if (IntentFactory.isIntentAvailable(context, intent))
            fragment.startActivity(intent);
    }

    /**
     * The order is license, temporary path, permission, folder, intent. cameraPath is set before
     * the permission check, so the retry from onRequestPermissionsResult recomputes it.
     */
    public void startCamera() {
        if (!LicenseManager.getInstance().hasFeature(262144)) {
            Snackbar.make(fragment.getView(), R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
            return;
        }

        cameraPath = createTempCameraFile();
        if (cameraPath == null) {
            Snackbar.make(fragment.getView(), R.string.toast_no_external_storage, Snackbar.LENGTH_LONG).show();
            return;
        }

        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(new String[]{ Manifest.permission.CAMERA }, 101);
            return;
        }

        // Creates the hidden temporary folder so the camera app can write its output there.
        File parent = cameraPath.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();

        Intent photoIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app write the full image to cameraPath, and the grant
        // flags give it read and write access to the URI from FileUtils.getUri.
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUri(cameraPath))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        if (IntentFactory.isIntentAvailable(context, photoIntent))
            fragment.startActivityForResult(photoIntent, 102);
    }

    /**
     * Requests permission with code 102 and launches the picker with activity code 101, which
     * onActivityResult then resolves to a file.
     */
    public void pickFromGallery() {
        if (!LicenseManager.getInstance().hasFeature(262144)) {
            Snackbar.make(fragment.getView(), R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
            return;
        }

        // From API 33 the check and the request use READ_MEDIA_IMAGES.
        final String permission = (Build.VERSION.SDK_INT >= 33)
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (PermissionChecker.checkSelfPermission(context, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(new String[]{permission}, 102);
            return;
        }

        // ACTION_PICK over the MediaStore images collection; EXTRA_LOCAL_ONLY asks for items
        // already on the device.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        if (IntentFactory.isIntentAvailable(context, intent))
            fragment.startActivityForResult(intent, 101);
    }

    /**
     * Binds the Glide request to the fragment's lifecycle when there is a fragment, otherwise to
     * the context.
     */
    public void loadInto(ImageView photo) {
        if (photo == null) return;
        if (!LicenseManager.getInstance().hasFeature(262144)) return;
        DrawableRequestBuilder<File> requestBuilder = ((fragment != null) ? Glide.with(fragment) : Glide.with(context))
                .load(photoFile)
                .transform(signature);
        // The last-modified signature gives a replaced file at the same path a fresh cache key, so
        // the RESULT disk cache does not serve the old image; with no file, the empty signature is
        // used.
        requestBuilder
                .signature((photoFile != null) ? new LastModifiedKey(photoFile.lastModified()) : EmptySignature.obtain())
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .crossFade()
                .error(errorImage)
                .placeholder(placeholderImage)
                .listener(listener)
                .into(photo);
    }

}

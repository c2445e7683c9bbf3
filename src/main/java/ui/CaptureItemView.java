/*
 * Drives one capture item's view binding: it switches the input field, its label and the submit
 * button between a normal and a red error look as the text changes, and shows a thumbnail of a
 * captured image or video. The constructor needs CaptureManager to already hold a context, loads
 * both border drawables once and registers the watcher, so validation runs from construction on.
 * Callers use setErrorState to show a message and resetButton to restore the submit button after
 * progress.
 */
package ui;

import ai.alredor.capture.sdk.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.core.content.ContextCompat;

import binding.CaptureBinding;
import core.CaptureManager;
import util.Utils;

public class CaptureItemView {
    public final CaptureBinding binding;
    public final Context context;
    public final Drawable normalBorder;
    public final Drawable errorBorder;

    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // A length is never negative, so this runs on every change and resets the normal look
            // before the empty check below can override it; any text ends normal, an empty field
            // ends in the error look.
            if (charSequence.length() >= 0) {
                binding.inputLabel.setTextColor(ContextCompat.getColor(context, R.color.black));
                binding.inputField.setBackground(normalBorder);
                binding.submitButton.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_background_button));
            }
            if (charSequence.length() == 0) {
                binding.inputLabel.setTextColor(ContextCompat.getColor(context, R.color.redpenred));
                binding.inputField.setBackground(errorBorder);
                binding.submitButton.setBackground(ContextCompat.getDrawable(context, R.drawable.border_button_field_grey));
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    public CaptureItemView(CaptureBinding itemBinding) {
        // The application context is kept, so this object holds no reference to an activity
        // context.
        this.context = CaptureManager.getInstance().getContext().getApplicationContext();
        this.binding = itemBinding;
        this.normalBorder = ContextCompat.getDrawable(context,
                R.drawable.border_edit_field); // normal border
        this.errorBorder = ContextCompat.getDrawable(context,
                R.drawable.border_edit_field_red); // red border (for error states)
        binding.inputField.addTextChangedListener(textWatcher);
    }

    /**
     * errorMessage is a string resource id for setText(int), and visibility is one of the View
     * visibility constants.
     */
    public void setErrorState(int errorMessage, int visibility,
                              Drawable editBackground,
                              Drawable containerBackground) {
        binding.errorText.setText(errorMessage);
        binding.errorView.setVisibility(visibility);
        binding.inputField.setBackground(editBackground);
        binding.inputContainer.setBackground(containerBackground);
    }

    public void resetButton() {
        binding.submitButton.setBackground(ContextCompat.getDrawable(context,
                R.drawable.ripple_background_button));
        binding.progressView.setVisibility(View.GONE);
        binding.submitText.setVisibility(View.VISIBLE);
    }


    public void showThumbnail(String path, int showContainerVisible, int showContainerGone, String type) {
        Bitmap bitmap;
        // Only the type capture_issue is decoded as an image; any other type is read as a video
        // file and a full-screen frame is taken from it.
        if (type.equals("capture_issue")) {
            bitmap = Utils.decodeBitmap(path);
        } else {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        }

        // Before layout the view's height is 0, which skips scaling and shows the bitmap at its
        // own size.
        int targetHeight = binding.thumbnailImage.getHeight();
        // A file that cannot be read gives no bitmap, and no thumbnail is shown.
        double targetWidth = bitmap == null ? 0.0 : (double) targetHeight / bitmap.getHeight() * bitmap.getWidth();

        // Scaling keeps the aspect ratio at the view's height; for example, height 200 and a
        // 1000x500 bitmap give 200/500*1000 = 400, so the bitmap becomes 400x200.
        if (targetHeight != 0 && targetWidth != 0.0) {
            // The width is truncated toward zero when cast to int.
            int newWidth = (int) targetWidth;
            int newHeight = binding.thumbnailImage.getHeight();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            float scaleWidth = (float) newWidth / width;
            float scaleHeight = (float) newHeight / height;
            matrix.postScale(scaleWidth, scaleHeight);
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
                    false);

            // createBitmap hands back the source itself when the size is unchanged.
            if (scaledBitmap != bitmap) {
                // Only the scaled copy is shown, so the source's pixels are freed here.
                bitmap.recycle();
            }
            bitmap = scaledBitmap;
        }


        // A null bitmap clears the image, yet the containers' visibility is still applied.
        binding.thumbnailImage.setImageBitmap(bitmap);
        binding.thumbnailContainer.setVisibility(showContainerVisible);
        binding.placeholderContainer.setVisibility(showContainerGone);
    }
}

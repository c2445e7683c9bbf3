/*
 * Binds the issue form's views: it shows a thumbnail of an attached screenshot or video, sets
 * message, progress and field styling, and restores the submit button. The constructor loads the
 * normal and error field backgrounds and attaches a text watcher. That watcher switches the
 * description label, input and submit button between normal and error styling.
 */
package app.capture;

import ai.alredor.capture.sdk.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.crashreport.AppContextHolder;
import databinding.IssueBinding;
import app.identifiers.ErrorLogger;

public class IssueFormBinder {
    public final IssueBinding binding;
    public final Context context;
    public final Drawable normalBackground;
    public final Drawable errorBackground;

    public IssueFormBinder(IssueBinding binding) {
        this.context = AppContextHolder.getInstance().getApplication().getApplicationContext();
        this.binding = binding;

        this.normalBackground = ContextCompat.getDrawable(context, R.drawable.border_edit_field);
        this.errorBackground = ContextCompat.getDrawable(context, R.drawable.border_edit_field_red);

        this.binding.descriptionInput.addTextChangedListener(textWatcher);
    }

    /**
     * Only the description input receives normalBg and only the secondary input receives errorBg,
     * so callers set each field's look through these two arguments.
     */
    public void setFieldState(int messageId, int progressVisibility, Drawable normalBg, Drawable errorBg) {
        binding.messageText.setText(messageId);
        binding.progressBar.setVisibility(progressVisibility);
        binding.descriptionInput.setBackground(normalBg);
        binding.secondaryInput.setBackground(errorBg);
    }

    public void resetButton() {
        binding.submitButton.setBackground(
                ContextCompat.getDrawable(context, R.drawable.ripple_background_button)
        );

        binding.loadingView.setVisibility(View.GONE);
        binding.submitLabel.setVisibility(View.VISIBLE);
    }

    /**
     * sourceTag must not be null. "capture_issue" is decoded as a bitmap; any other tag, such as
     * "record_issue" or "", is given a full-screen video thumbnail.
     */
    public void setPreview(String path, int previewVisibility, int removeVisibility, String sourceTag) {
        if (sourceTag.equals("capture_issue")) {
            Bitmap thumbnail = ErrorLogger.loadBitmap(path);
            binding.previewImage.setImageBitmap(thumbnail);
        } else {
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            binding.previewImage.setImageBitmap(thumb);
        }

        binding.previewContainer.setVisibility(previewVisibility);
        binding.removeButton.setVisibility(removeVisibility);
    }

    /**
     * Field initializers run before the constructor body, so this watcher exists when the
     * constructor attaches it. Its callbacks read binding, context and the backgrounds only when
     * the text changes, after they are assigned.
     */
    public TextWatcher textWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // This block applies normal styling on every change, and the next block overrides it
            // when the text is empty.
            if (s.length() >= 0) {
                binding.descriptionLabel.setTextColor(ContextCompat.getColor(context, R.color.black));
                binding.descriptionInput.setBackground(normalBackground);
                binding.submitButton.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_background_button));
            }
            // For example, typing "a" leaves the label black and the button active; deleting back
            // to "" turns the label red and the button grey.
            if (s.length() == 0) {
                binding.descriptionLabel.setTextColor(ContextCompat.getColor(context, R.color.redpenred));
                binding.descriptionInput.setBackground(errorBackground);
                binding.submitButton.setBackground(ContextCompat.getDrawable(context, R.drawable.border_button_field_grey));
            }
        }

        public void afterTextChanged(Editable s) {}
    };

}

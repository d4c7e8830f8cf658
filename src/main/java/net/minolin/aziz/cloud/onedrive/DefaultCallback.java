package net.minolin.aziz.cloud.onedrive;

import android.app.Activity;
import android.widget.Toast;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

/**
 * OneDrive callback whose failure is reported to the user on the activity. Callers override
 * success.
 */
public class DefaultCallback<T> implements ICallback<T> {

    private final Activity activity;

    public DefaultCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void success(T result) {
    }

    @Override
    public void failure(ClientException error) {
        if (error != null)
            activity.runOnUiThread(() -> Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show());
    }
}

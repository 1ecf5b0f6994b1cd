/*
 * Loads an image from a URL into an ImageView through Glide. The background step only passes the
 * first argument through, or "" when there is none. The load itself starts in onPostExecute on the
 * UI thread. It is skipped if the context is null or is an Activity that is finishing, and a
 * failed load shows sdk_no_image.
 */
package app.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorbetor.intecom.vtc.vtclogin.R;

public class ImageLoadTask extends AsyncTask<String, String, String> {
    private ImageView imageView;
    private Context context;

    public ImageLoadTask(Context context, ImageView imageView){
        this.imageView = imageView;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        String url = "";
        if (strings != null && strings.length > 0){
            url = strings[0];
        }
        return url;
    }

    @Override
    protected void onPostExecute(String url) {
        if (context == null)
            return;

        if (context instanceof  Activity){
            Activity act = (Activity) context;
            if (act.isFinishing())
                return;
        }

        Glide.with(context)
                .load(url)
                .centerCrop()
                .error(R.drawable.sdk_no_image)
                .into(this.imageView);

    }
}

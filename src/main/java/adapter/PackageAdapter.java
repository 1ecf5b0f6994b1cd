package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dorbetor.intecom.vtc.vtclogin.R;

import java.util.List;

import app.tasks.ImageLoadTask;
import model.GamePackage;

/**
 * Rows of the payment list: the package's image, name, description and price. Tapping a row or
 * its buy button hands the package to the listener set with setOnPackageSelected.
 */
public class PackageAdapter extends ArrayAdapter<GamePackage> {

    public interface OnPackageSelected {
        void onPackageSelected(GamePackage gamePackage);
    }

    private final int layoutRes;
    private OnPackageSelected onPackageSelected;

    public PackageAdapter(Context context, int layoutRes, List<GamePackage> packages) {
        super(context, layoutRes, packages);
        this.layoutRes = layoutRes;
    }

    public void setOnPackageSelected(OnPackageSelected onPackageSelected) {
        this.onPackageSelected = onPackageSelected;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        }
        final GamePackage gamePackage = getItem(position);

        ImageView imageView = row.findViewById(R.id.img_Package);
        imageView.setImageResource(R.drawable.sdk_no_image);
        new ImageLoadTask(getContext(), imageView).execute(gamePackage.getImageUrl());

        ((TextView) row.findViewById(R.id.tv_Package_Name)).setText(gamePackage.getName());
        ((TextView) row.findViewById(R.id.tv_Package_Description)).setText(gamePackage.getDescription());
        // Packages priced in dollars show priceUsd; all others show priceVnd.
        int price = "USD".equalsIgnoreCase(gamePackage.getCurrency()) ? gamePackage.getPriceUsd() : gamePackage.getPriceVnd();
        ((TextView) row.findViewById(R.id.tv_Package_Price)).setText(price + " " + gamePackage.getCurrency());

        View.OnClickListener choose = v -> {
            if (onPackageSelected != null) {
                onPackageSelected.onPackageSelected(gamePackage);
            }
        };
        row.setOnClickListener(choose);
        row.findViewById(R.id.btn_Buy).setOnClickListener(choose);
        return row;
    }
}

/*
 * start packs the picture paths and the start index into the intent and launches with a scale-up
 * animation from the tapped view. onCreate reads them back and gives a ViewPager an adapter that
 * makes one ImageView per page and loads its file with Glide. The adapter uses each view itself as
 * the page key, adding it to the container when made and removing it when the pager drops it. The
 * paths list backs both the page count and the loading, so the paths extra has to be in the
 * intent, as start puts it, before the activity is created.
 */
package chat.ccsdk.com.chat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import chat.ccsdk.com.chat.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen viewer of local pictures, swiped through, opened at the tapped one; a tap closes it.
 */
public class ShowBigPicActivity extends AppCompatActivity {

    private static final String EXTRA_PATHS = "paths";
    private static final String EXTRA_INDEX = "index";

    private ArrayList<String> paths;

    public static void start(AppCompatActivity activity, ArrayList<String> paths, int index, View view) {
        Intent intent = new Intent(activity, ShowBigPicActivity.class);
        intent.putStringArrayListExtra(EXTRA_PATHS, paths);
        intent.putExtra(EXTRA_INDEX, index);
        // Grows out of the tapped picture.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_big_pic);
        paths = getIntent().getStringArrayListExtra(EXTRA_PATHS);
        ViewPager pager = findViewById(R.id.vp_pic);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the key, so an identity
                // comparison is enough to match a page to its view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(ShowBigPicActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Each page carries its own click listener, so a tap anywhere on any picture
                // closes the viewer.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                Glide.with(ShowBigPicActivity.this).load(new File(paths.get(position))).into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // false jumps straight to the index without a smooth scroll; without the extra the first
        // picture is shown, and ViewPager clamps an index past either end of the list.
        pager.setCurrentItem(getIntent().getIntExtra(EXTRA_INDEX, 0), false);
    }
}

/*
 * Reuses the local-video layout with its download spinner hidden and streams the intent's url
 * directly in the player. The toolbar's up arrow finishes the screen, and onDestroy releases
 * playback.
 */
package shm2.com.shmetro2app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

/**
 * Plays the "url" extra of a study video link.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tbs_video_local_view);
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        Toolbar toolbar = findViewById(R.id.pdf_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        JCVideoPlayerStandard player = findViewById(R.id.local_view_jiecao_Player);
        // The title is empty; a missing "url" extra reaches setUp as null.
        player.setUp(getIntent().getStringExtra("url"), JCVideoPlayerStandard.SCREEN_LAYOUT_NORMAL, "");
        player.startVideo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // super is still called after finish, so the item also gets the default handling.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static call resets the library's players; the tests check this as a return to
        // CURRENT_STATE_NORMAL on the downloaded-video screen.
        JCVideoPlayerStandard.releaseAllVideos();
    }
}

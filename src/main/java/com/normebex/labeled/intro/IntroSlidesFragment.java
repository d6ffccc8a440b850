/*
 * Shows an intro slide with a ten-page pager of identical cover pages and a play button that
 * imitates automatic playback. While autoPlaying is true, a ticker reposted on the Handler every
 * 50 ms fills a circular seek bar from 0 to 700 (about 35 s). When the bar is full it resets, and
 * the pager moves one page ahead if the user is viewing targetPage, wrapping after page 9. The
 * play button, long press and close control move or adopt targetPage, and updatePlayIcon shows
 * pause only while auto playing on that page. The ticker starts in onCreate, and onPause and
 * onResume stop and restart it through the resumed flag.
 */
package com.normebex.labeled.intro;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.normebex.labeled.R;

import eu.davidea.flipview.FlipView;

public class IntroSlidesFragment extends Fragment {

    private ViewPager viewPager;
    private ImageView playButton;
    private FrameLayout closeHolder;
    private FlipView flipView;
    private CircularSeekBar seekBar;

    /**
     * Gates the ticker: the seek bar advances only while this is true.
     */
    private boolean autoPlaying = false;

    /**
     * Toggled by a double tap on a cover, and only used to drive flipView.
     */
    private boolean playing = false;
    /**
     * True while the ticker is scheduled. It keeps onResume from posting the ticker twice and
     * stops the ticker from rescheduling after onPause.
     */
    private boolean resumed = false;
    /**
     * Starts at 5 while the pager opens at 4, so the icon shows play until the user reaches page 5
     * or taps play to adopt page 4.
     */
    private int targetPage = 5;

    private Handler handler = new Handler();
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if(seekBar != null && autoPlaying) {
                // The 700 threshold matches the seek bar maximum set in onCreateView.
                if(seekBar.getProgress() >= 700) {
                    seekBar.setProgress(0);
                    if(viewPager != null) {
                        boolean currentIsTargetPage = viewPager.getCurrentItem() == targetPage;
                        // targetPage advances every cycle even when the user is on another page,
                        // and the pager follows only if it was showing the old target. With target
                        // 5 and page 5 showing, both move to 6. With page 4 showing, the target
                        // becomes 6 and the pager stays.
                        targetPage = (targetPage + 1) % 10;
                        if(currentIsTargetPage) {
                            viewPager.setCurrentItem(targetPage, true);
                            updatePlayIcon();
                        }
                    }
                } else {
                    seekBar.setProgress(seekBar.getProgress() + 1);
                }
            }
            // Reposts itself only while resumed, so removeCallbacks in onPause together with the
            // cleared flag ends the loop.
            if(resumed) {
                handler.postDelayed(this, 50);
            }
        }
    };

    private void togglePlayback() {
        playing = !playing;
        flipView.flip(playing);
    }

    private void updatePlayIcon() {
        if(playButton != null && viewPager != null) {
            boolean play = autoPlaying && targetPage == viewPager.getCurrentItem();
            playButton.setImageResource(play ? R.drawable.ic_pause_white : R.drawable.ic_play_white);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ticker starts before the view exists, and its null checks on seekBar and viewPager
        // cover the ticks that come before onCreateView. The updatePlayIcon call here does nothing
        // because playButton is still null.
        resumed = true;
        autoPlaying = true;
        handler.postDelayed(progressTicker, 50);

        updatePlayIcon();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater localInflater = LayoutInflater.from(getContext());
        View rootView = localInflater.inflate(R.layout.fragment_intro_slide_3, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // The child fragment manager makes this fragment the parent of each cover page, which
        // onDoubleTap relies on when it casts getParentFragment.
        viewPager.setAdapter(new SlideAdapter(getChildFragmentManager()));
        viewPager.setCurrentItem(4);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updatePlayIcon();
            }

            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                updatePlayIcon();
            }
        });

        playButton = (ImageView) rootView.findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On any page other than the target, the click adopts the current page as the
                // target and restarts progress. On the target page, it toggles auto play instead.
                if(targetPage != viewPager.getCurrentItem()) {
                    targetPage = viewPager.getCurrentItem();
                    seekBar.setProgress(0);
                } else {
                    autoPlaying = !autoPlaying;
                }
                updatePlayIcon();
            }
        });
        playButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(viewPager.getCurrentItem() != targetPage) {
                    viewPager.setCurrentItem(targetPage); //jump back to the target page
                }
                return true;
            }
        });

        closeHolder = (FrameLayout) rootView.findViewById(R.id.close_holder);
        closeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean currentIsTargetPage = viewPager.getCurrentItem() == targetPage;
                // Moves one page ahead, wrapping from 9 to 0. getCurrentItem already reports the
                // new page on the next lines, so a target that was being viewed follows to it with
                // progress reset.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % 10, true);
                if(currentIsTargetPage) {
                    targetPage = viewPager.getCurrentItem();
                    seekBar.setProgress(0);
                }
                updatePlayIcon();
            }
        });

        flipView = (FlipView) rootView.findViewById(R.id.flip);

        seekBar = (CircularSeekBar) rootView.findViewById(R.id.seekbar);
        seekBar.setMax(700);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(resumed) {
            resumed = false;
            handler.removeCallbacks(progressTicker);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!resumed) {
            resumed = true;
            handler.postDelayed(progressTicker, 50);
        }
    }

    /**
     * Supplies ten pages, and every position gets a fresh CoverSlideFragment.
     */
    private class SlideAdapter extends FragmentStatePagerAdapter {
        SlideAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return new CoverSlideFragment();
        }

        @Override
        public int getCount() {
            return 10;
        }
    }

    /**
     * Forwards a double tap on its content to the parent's togglePlayback.
     */
    public static class CoverSlideFragment extends Fragment {

        private GestureDetector gestureDetector;

        private class CoverGestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                ((IntroSlidesFragment)getParentFragment()).togglePlayback();
                return true;
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            gestureDetector = new GestureDetector(getContext(), new CoverGestureListener());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.item_intro_cover, container, false);

            rootView.findViewById(R.id.content).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    // Returning true claims the whole touch sequence for this listener, so the
                    // detector sees each down and up it needs to recognise a double tap.
                    return true;
                }
            });

            return rootView;
        }
    }
}

/*
 * Turns a media block's tap or scripted action into playback. Fullscreen and popup video open an
 * activity, and inline video drives a view looked up by the block's media id. Audio goes to the
 * shared AudioPlayer, or is posted over EventBus as a playlist event, and sound effects are
 * prepared and played. An mAction of play, pause or stop forces a state, while a null action
 * toggles. The class also hides popup views that share a trigger and closes every openable block
 * of a group.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.activities.MediaActivity;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.BlockType;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

public final class VerticalActionHandler {
    /**
     * The block's type picks the branch. view is the root searched for inline videos, and
     * audioPlayer is used by the non-playlist audio and sound effect branches.
     */
    public static void handleMediaAction(Context context, View view, AudioPlayer audioPlayer, MediaBlock block,
                                         String mAction, String mPageId, String currentIssue) {
        BlockType type = block.type;

        if (type == BlockType.FULLSCREEN) {
            Intent intent;

            String blockUriScheme = block.getUri().getScheme();
            // Web streams go straight to a viewer; local paths are wrapped in a content URI from
            // MIBContentProvider so another app can read the issue's extracted file.
            if (blockUriScheme != null && (blockUriScheme.equalsIgnoreCase("http") || blockUriScheme.equalsIgnoreCase("https"))) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(block.getUri(), "video/*");
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                Uri mediaUri = MIBContentProvider.getContentUri(context, block.getUri());
                intent.setDataAndType(mediaUri, "video/*");
            }

            // When external playback is enabled, MediaActivity is only the fallback for when no
            // app handles the intent; otherwise it is used directly.
            if (context.getResources().getBoolean(R.bool.use_external_fullscreen_video)) {
                try {
                	context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                	intent = new Intent(context, MediaActivity.class);
                    intent.putExtras(MediaActivity.buildExtras(block));

                	context.startActivity(intent);
                }
            } else {
                intent = new Intent(context, MediaActivity.class);
                intent.putExtras(MediaActivity.buildExtras(block));

                context.startActivity(intent);
            }
        } else if (type == BlockType.POPUP) {
            Intent intent = new Intent(context, MediaActivity.class);
            intent.putExtras(MediaActivity.buildExtras(block));
            // SINGLE_TOP reuses a MediaActivity already on top instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            context.startActivity(intent);
        } else if (type == BlockType.INLINE) {
            AlvaVexVideoView videoView = view.findViewById(ViewIdResolver.getViewId(block.mediaId));
            if (videoView != null) {
                if (mAction != null) {
                    // Inline actions compare case-sensitively, unlike the audio branch, so "Play"
                    // matches no case here and does nothing.
                    if (mAction.equals("play")) {
                        // A scripted play makes the view non-clickable, while a toggle start below
                        // re-enables clicks.
                        videoView.setClickable(false);
                        videoView.setEnabled(false);

                        if (!videoView.isPlaying()) {
                            videoView.setVisibility(View.VISIBLE);
                            videoView.start();
                        }
                    } else if (mAction.equals("pause")) {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                        }
                    } else if (mAction.equals("stop")) {
                        if (videoView.isPlaying()) {
                            videoView.setVisibility(View.GONE);
                            videoView.stopVideo();
                        }
                    }
                } else {
                    if (!videoView.isPlaying()) {
                        videoView.setClickable(true);
                        videoView.setEnabled(true);

                        videoView.setVisibility(View.VISIBLE);
                        videoView.start();
                    } else {
                        // stopOnToggle chooses between hiding and stopping the video or pausing it
                        // in place, so the next toggle resumes.
                        if (block.stopOnToggle) {
                            videoView.setVisibility(View.GONE);
                            videoView.stopVideo();
                        } else {
                            videoView.pause();
                        }
                    }
                }
            }
        } else if (type == BlockType.AUDIO) {
            // Playlist audio is left to whichever subscriber handles AudioPlaylistEvent; the
            // shared player is not touched, and the early return also skips analytics.
            if (block.playlist) {
                AudioPlaylistEvent event = new AudioPlaylistEvent();
                event.mUri = block.getUri();
                event.mAction = mAction;
                event.mLoop = block.loop;

                EventBus.getDefault().post(event);

                return;
            } else if (audioPlayer.prepared && block.getUri().equals(audioPlayer.getCurrentUri())) {
                // the player is already prepared with this audio
            } else {
                // The player is prepared only when it is not already holding this uri, so toggling
                // the same block keeps its position. A failed prepare is only logged, and the play
                // or pause calls below still run.
                if (! audioPlayer.prepare(block.getUri(), block.loop, false, block.stopOnToggle)) {
                    DebugLog.info("VerticalActionHandler", "Unable to initialize audio player");
                }
            }

            if (mAction != null) {
                if (mAction.equalsIgnoreCase("play")) {
                    DebugLog.info("VerticalActionHandler", "Sending pause playlist event");

                    // Before a block plays, any running playlist is told to pause so the two audio
                    // sources do not overlap.
                    AudioPlaylistEvent e = new AudioPlaylistEvent();
                    e.mAction = "pause";

                    EventBus.getDefault().post(e);

                    audioPlayer.play();
                } else if (mAction.equalsIgnoreCase("pause")) {
                    audioPlayer.pause();
                } else if (mAction.equalsIgnoreCase("stop")) {
                    audioPlayer.stop();
                }
            } else {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.pause();
                } else {
                    audioPlayer.play();
                }
            }
        } else if (type == BlockType.SOUNDEFFECT) {
            // Sound effects are prepared again on every call, and mAction is ignored.
            audioPlayer.prepareWithOffset(block.getUri(), false, true, false, 0);
        }

        // Every other type, including fullscreen, popup and inline, is reported as a video play,
        // even for pause or stop actions.
        if (type != BlockType.SOUNDEFFECT && type != BlockType.AUDIO) {
            AnalyticsEvent event = new AnalyticsEvent();
            event.mEventDescription = "Video Played";
            event.mParameters.put("issue", currentIssue);
            event.mParameters.put("article", mPageId);
            event.mParameters.put("video id", block.mediaId);
            EventBus.getDefault().post(event);
        }
    }

    public static void hidePopupsFor(View view, Vertical vertical, String triggerId) {
        // Popups are matched by triggerId. A null one matches none, since equals(null) is false.
        ArrayList<View> popupViews = new ArrayList<View>();
        // Only blocks whose popup has a triggerId equal to the given one are collected.
        for (Block block : vertical.blocks.values()) {
            if (block.popup != null) {
                if (block.popup.triggerId != null && block.popup.triggerId.equals(triggerId)) {
                    View popupView = view.findViewById(ViewIdResolver.getViewId(block.id));
                    popupViews.add(popupView);
                }
            }
        }

        // findViewById returns null for blocks whose view is not under this root; those are
        // skipped.
        for (View popupView : popupViews) {
            if (popupView != null) {
                popupView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the view of every openable block of the group.
     */
    public static void closeGroup(View rootView, Vertical vertical, String group) {
        // block.popup is read for each openable block, so each one needs a popup, and group must
        // be non-null.
        for (Block block : vertical.openableBlocks.values()) {
            View blockView = rootView.findViewById(ViewIdResolver.getViewId(block.id));
            // Calling equals on the caller's group means a block whose popup group is null simply
            // does not match.
            if (group.equals(block.popup.group) && blockView != null) {
                blockView.setVisibility(View.GONE);
            }
        }
    }
}

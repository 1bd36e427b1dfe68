/*
 * Binds shared documents and media files to recycler rows and turns row taps into document
 * switches or media playback. onBindData fills each row with the name (search match coloured), the
 * upper-cased type, an "in use" label and a preview image that Glide loads from the doc server. A
 * tap on a document row changes the whiteboard page: it sends a ShowPage message to everyone once
 * class has begun, or changes it locally before then. A tap on a media row resumes the media or
 * starts sharing it. localfileid tracks the media id this adapter started, and setLocalfileid
 * reports it to the listener, re-sorts the list and redraws.
 */
package com.zalnotra.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.talmeno.Config;
import com.talmeno.bean.ShareDoc;
import com.talmeno.common.Packager;
import com.talmeno.manage.SharePadMgr;
import com.talmeno.manage.WhiteBoradConfig;
import com.talmeno.manage.WhiteBoradManager;
import com.talmeno.utils.SortFileUtil;
import com.zalnotra.R;
import com.zalnotra.room.RoomControler;
import com.zalnotra.room.RoomSession;
import com.zalnotra.tools.RoundBitmapTransformation;
import com.talmeno.utils.Tools;
import com.zalnotra.ui.activity.TKBaseActivity;
import com.velmeren.room.TKRoomManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CourseAdapter extends BaseRecyclerViewAdapter<ShareDoc> {

    private List<ShareDoc> docArrayList;
    private Context context;
    /**
     * Id of the media file last started from this adapter, or -1 when none; a media row whose id
     * matches is marked in use, and tapping it again resumes instead of restarting.
     */
    private long localfileid = -1;
    /**
     * Attributes of the current shared media, set from outside; only the "pause" key is read, as a
     * boolean, and while this is null a repeat tap on the current media row does nothing.
     */
    private Map<String,Object> shareMediaAttrs;
    /**
     * When null or empty, names are shown plainly; otherwise onSetKeyColor colours the first
     * match.
     */
    private String searchKey;
    private final RequestOptions options;
    private Bitmap whiteBrodFileName;

    private onUpdateUseUiLisitener onUpdateUseUiLisitener;

    public CourseAdapter(Context context, List<ShareDoc> list, int layoutID) {
        super(context, list, layoutID);
        this.docArrayList = list;
        this.context = context;
        // Placeholder and error image are the same default drawable; loaded previews are
        // centre-cropped and then given rounded corners (4, 4).
        options = new RequestOptions()
                .placeholder(R.drawable.tk_course_pre_default)
                .error(R.drawable.tk_course_pre_default)
                .transforms(new CenterCrop(), new RoundBitmapTransformation(4, 4));
    }

    @Override
    protected void onBindData(RecyclerViewHolder holder, final ShareDoc fileDoc, int position) {
        holder.getTextView(R.id.tk_tv_course_name).setText(TextUtils.isEmpty(searchKey) ? fileDoc.getFilename() : onSetKeyColor(fileDoc.getFilename()));
        // The type label shows only for rows with a nonzero file id and a non-null, non-empty file
        // type.
        holder.getTextView(R.id.tk_tv_course_type).setVisibility(fileDoc.getFileid() != 0 && fileDoc.getFiletype() != null && !TextUtils.isEmpty(fileDoc.getFiletype().toUpperCase()) ? View.VISIBLE : View.GONE);

        // A row with file id 0 always shows the share_pad string, overwriting the name and any
        // search highlight set above.
        if (0 == fileDoc.getFileid()) {
            holder.getTextView(R.id.tk_tv_course_name).setText(R.string.share_pad);
        }
        if (fileDoc.getFiletype() != null) {
            holder.getTextView(R.id.tk_tv_course_type).setText(fileDoc.getFiletype().toUpperCase());
        }


        // A document row is in use when it is the whiteboard's current file, and a media row when
        // its id equals localfileid; both get the same label, and any other row hides it.
        if (fileDoc.getFileid() == WhiteBoradConfig.getsInstance().getCurrentFileDoc().getFileid()) {
            holder.getTextView(R.id.tk_tv_course_state).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.tk_tv_course_state).setText(R.string.tk_tv_course_inuse);
            holder.getTextView(R.id.tk_tv_course_state).setBackgroundColor(Color.TRANSPARENT);
            holder.getTextView(R.id.tk_tv_course_state).setTextColor(context.getResources().getColor(R.color.tk_course_state));
        } else if (fileDoc.isMedia() && fileDoc.getFileid() == localfileid) {
            holder.getTextView(R.id.tk_tv_course_state).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.tk_tv_course_state).setText(R.string.tk_tv_course_inuse);
            holder.getTextView(R.id.tk_tv_course_state).setBackgroundColor(Color.TRANSPARENT);
            holder.getTextView(R.id.tk_tv_course_state).setTextColor(context.getResources().getColor(R.color.tk_course_state));
        } else {
            holder.getTextView(R.id.tk_tv_course_state).setVisibility(View.GONE);
        }

        // Non-mp4 media get the audio icon. An mp4 loads a first-frame image named from everything
        // before the first dot of the download path plus "-1.jpg", so "v/a.mp4" becomes
        // "v/a-1.jpg".
        if (fileDoc.isMedia()) {
            if (!Tools.isMp4(fileDoc.getFiletype())) {
                holder.getImageView(R.id.tk_iv_course_pre).setImageResource(R.drawable.tk_course_mp3);
            } else {
                // mContext must be a TKBaseActivity for this cast; the isDestroyed check keeps
                // Glide from being started for a destroyed activity, which Glide rejects.
                if (fileDoc.getDownloadpath() != null && fileDoc.getDownloadpath().contains(".") && !((TKBaseActivity) mContext).isDestroyed()) {
                    String url = fileDoc.getDownloadpath().split("\\.")[0] + "-1.jpg";
                    // URL is the request header, doc server address and path, followed by the
                    // doc's tailor query if it has one, else a default centre crop of 276x160.
                    Glide.with(mContext).load(Config.REQUEST_HEADERS + SharePadMgr.getInstance().getDocServerAddr()
                            + url + (TextUtils.isEmpty(fileDoc.getTailor()) ? "?imageMogr2/gravity/center/crop/276x160" : "?" + fileDoc.getTailor())).apply(options).into(holder.getImageView(R.id.tk_iv_course_pre));
                }
            }
        } else {
            // Non-media previews: fileprop 3 gets the zip icon, fileprop 2 a first-page jpg from
            // the download path, and everything else a white rounded tile.
            if (fileDoc.getFileprop() == 3) {
                holder.getImageView(R.id.tk_iv_course_pre).setImageResource(R.drawable.tk_course_zip);
            } else if (fileDoc.getFileprop() == 2) {
                holder.getImageView(R.id.tk_iv_course_pre).setImageResource(R.drawable.tk_course_pre_default);
                if (fileDoc.getDownloadpath() != null && fileDoc.getDownloadpath().contains(".") && !((TKBaseActivity) mContext).isDestroyed()) {
                    String url = fileDoc.getDownloadpath().split("\\.")[0] + "-1.jpg";
                    Glide.with(mContext).load(Config.REQUEST_HEADERS + SharePadMgr.getInstance().getDocServerAddr()
                            + url + (TextUtils.isEmpty(fileDoc.getTailor()) ? "?imageMogr2/gravity/center/crop/276x160" : "?" + fileDoc.getTailor())).apply(options).into(holder.getImageView(R.id.tk_iv_course_pre));
                }
            } else {
                if (fileDoc.getFileid() == 0) {
                    holder.getImageView(R.id.tk_iv_course_pre).setImageResource(R.drawable.tk_round_4_fff);
                } else {
                    // For swfpath "d/p.png" the first two dot-separated pieces give "d/p-1.png",
                    // loaded over the white tile set just before.
                    if (fileDoc.getSwfpath() != null) {
                        holder.getImageView(R.id.tk_iv_course_pre).setImageResource(R.drawable.tk_round_4_fff);
                        if (fileDoc.getSwfpath().contains(".") && !((TKBaseActivity) mContext).isDestroyed()) {
                            String[] swfpaths = fileDoc.getSwfpath().split("\\.");
                            String url = swfpaths[0] + "-1." + swfpaths[1];
                            Glide.with(mContext).load(Config.REQUEST_HEADERS + SharePadMgr.getInstance().getDocServerAddr()
                                    + url + (TextUtils.isEmpty(fileDoc.getTailor()) ? "?imageMogr2/gravity/center/crop/276x160" : "?" + fileDoc.getTailor())).apply(options).into(holder.getImageView(R.id.tk_iv_course_pre));
                        }
                    }
                }
            }
        }

        // The more button is hidden for roles 4 and 6 and for the file-id-0 row; its tag holds the
        // position so the adapter's shared click handler can tell rows apart.
        holder.getImageView(R.id.tk_iv_course_more).setVisibility(TKRoomManager.getInstance().getMySelf().role == 4 || TKRoomManager.getInstance().getMySelf().role == 6
                || fileDoc.getFileid() == 0 ? View.GONE : View.VISIBLE);
        holder.getImageView(R.id.tk_iv_course_more).setTag(position);
        holder.getImageView(R.id.tk_iv_course_more).setOnClickListener(this);
        holder.RootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored for role 4, and once class has begun for a user without draw
                // permission.
                if (TKRoomManager.getInstance().getMySelf().role == 4) {
                    return;
                }
                if (!TKRoomManager.getInstance().getMySelf().canDraw && RoomSession.isClassBegin) {
                    return;
                }

                // The listener is told before any state changes. A media tap passes the current
                // whiteboard doc and this media; a document tap passes this doc and the current
                // media doc, or an empty ShareDoc when localfileid is -1.
                if (null != onUpdateUseUiLisitener) {
                    onUpdateUseUiLisitener.onUseCourse(fileDoc.isMedia() ? WhiteBoradManager.getInstance().getCurrentFileDoc() : fileDoc, fileDoc.isMedia() ? fileDoc : localfileid == -1 ? new ShareDoc() : WhiteBoradManager.getInstance().getCurrentMediaDoc());
                }
                if (fileDoc.isMedia()) {

                    // A repeat tap on the media already started: with RoomSession.isPublishMp3 set
                    // it calls playMedia with the stored pause flag (false if absent) and returns;
                    // otherwise it falls through and restarts sharing.
                    if (fileDoc.getFileid() == localfileid) {
                        if (shareMediaAttrs == null) {
                            return;
                        }
                        if (RoomSession.isPublishMp3) {
                            boolean bpause = false;
                            if (shareMediaAttrs.get("pause") != null) {
                                bpause = (boolean) shareMediaAttrs.get("pause");
                            }

                            TKRoomManager.getInstance().playMedia(bpause);
                            return;
                        }
                    }
                    // The new id and current media doc are recorded before the running share is
                    // stopped, so they hold even if no URL can be built below.
                    localfileid = fileDoc.getFileid();
                    WhiteBoradConfig.getsInstance().setCurrentMediaDoc(fileDoc);

                    TKRoomManager.getInstance().stopShareMedia();
                    String fileName = fileDoc.getSwfpath();
                    if (null != fileName) {
                        if (!fileName.isEmpty()) {
                            // The preview URL inserts "-1" before the last dot of swfpath:
                            // "/m/v.mp4" becomes "/m/v-1.mp4", prefixed by the header, file server
                            // URL and port. A null, empty or dotless path starts nothing.
                            int lastIndex = fileName.lastIndexOf('.');
                            if (lastIndex != -1) {
                                String previewUrlPath = String.format(Locale.US, "%s-%d%s", fileName.substring(0, lastIndex), (1), fileName.substring(lastIndex));
                                String previewUrl = Config.REQUEST_HEADERS + WhiteBoradConfig.getsInstance().getFileServierUrl() + ":"
                                        + WhiteBoradConfig.getsInstance().getFileServierPort() + previewUrlPath;
                                HashMap<String, Object> hashMap = new HashMap<>();
                                hashMap.put("filename", fileDoc.getFilename());
                                hashMap.put("fileid", fileDoc.getFileid());
                                // pauseWhenOver follows RoomControler.isNotCloseVideoPlayer for
                                // mp4 and is always false for audio.
                                if (Tools.isMp4(fileDoc.getFiletype())) {
                                    hashMap.put("pauseWhenOver", RoomControler.isNotCloseVideoPlayer());
                                } else {
                                    hashMap.put("pauseWhenOver", false);
                                }
                                // Once class has begun the media goes to "__all"; before that only
                                // to this user's own peer id.
                                if (RoomSession.isClassBegin) {
                                    TKRoomManager.getInstance().startShareMedia(previewUrl, Tools.isMp4(fileDoc.getFiletype()), "__all", hashMap);
                                } else {
                                    TKRoomManager.getInstance().startShareMedia(previewUrl, Tools.isMp4(fileDoc.getFiletype()), TKRoomManager.getInstance().getMySelf().peerId, hashMap);
                                }
                            }
                        }
                    }
                    // Reports the chosen media to the listener again, with the doc found by id,
                    // then re-sorts and redraws so the in-use labels move.
                    setLocalfileid(localfileid);
                } else {
                    // Tapping the document already shown changes nothing.
                    if (fileDoc.getFileid() == WhiteBoradConfig.getsInstance().getCurrentFileDoc().getFileid()) {
                        return;
                    }
                    if (RoomSession.isClassBegin) {
                        JSONObject msg = new JSONObject();
                        JSONObject json = Packager.pageSendData(fileDoc);
                        // The ShowPage message carries the page data packaged from this doc and
                        // goes to "__all".
                        TKRoomManager.getInstance().pubMsg("ShowPage", "DocumentFilePage_ShowPage", "__all", json.toString(), true, null, null);
                    } else {
                        WhiteBoradConfig.getsInstance().localChangeDoc(fileDoc);
                    }
                    // Re-sorting before the redraw puts the rows in toSort's order for the new
                    // state.
                    SortFileUtil.getInstance().toSort(1, false, docArrayList, true);
                    notifyDataSetChanged();
                }
            }
        });
        // Runs after the state logic so that role 4 never sees the in-use label.
        if (TKRoomManager.getInstance().getMySelf().role == 4) {
            holder.getTextView(R.id.tk_tv_course_state).setVisibility(View.GONE);
        }
    }

    public List<ShareDoc> getDocArrayList() {
        return docArrayList;
    }

    /**
     * Looks up the first non-null doc with this id and falls back to an empty ShareDoc, also for
     * -1. It stores the id, gives the listener the current doc and that match, then re-sorts and
     * redraws.
     */
    public void setLocalfileid(long localfileid) {

        ShareDoc tempDoc = new ShareDoc();

        if (-1 != localfileid) {
            for (ShareDoc temp : docArrayList) {
                if (temp != null){
                    if (temp.getFileid() == localfileid){
                        tempDoc = temp;
                        break;
                    }
                }
            }
        }
        this.localfileid = localfileid;

        if (null != onUpdateUseUiLisitener) {
            this.onUpdateUseUiLisitener.onUseCourse(WhiteBoradManager.getInstance().getCurrentFileDoc(), tempDoc);
        }

        SortFileUtil.getInstance().toSort(1, false, docArrayList, true);
        notifyDataSetChanged();
    }

    public long getLocalfileid() {
        return localfileid;
    }

    public void setShareMediaAttrs(Map<String, Object> shareMediaAttrs) {
        this.shareMediaAttrs = shareMediaAttrs;
    }

    public void setOnUpdateUseUiLisitener(CourseAdapter.onUpdateUseUiLisitener onUpdateUseUiLisitener) {
        this.onUpdateUseUiLisitener = onUpdateUseUiLisitener;
    }

    /**
     * 音频房隐藏mp4文件
     */
    public void notifyDataChangeOnlyAudioRoom() {
        // Takes a fresh list from WhiteBoradConfig; in an audio-only room every entry whose type
        // is exactly "mp4" (case-sensitive) is removed.
        this.docArrayList = WhiteBoradConfig.getsInstance().getDocList();
        if (RoomSession.isOnliyAudioRoom) {
            if (docArrayList != null && docArrayList.size() != 0) {
                // Walking backwards lets remove(i) run without skipping the entry that slides into
                // the freed index.
                for (int i = docArrayList.size() - 1; i >= 0; i--) {
                    if ("mp4".equals(docArrayList.get(i).getFiletype())) {
                        docArrayList.remove(i);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Swaps in doc at the index of the first entry with the same file id. The scan stops at the
     * first null entry, and it does not redraw, so the caller must notify.
     */
    public void changDocData(ShareDoc doc) {
        if (docArrayList == null || doc == null) {
            return;
        }
        for (int i = 0; i < docArrayList.size(); i++) {
            if (docArrayList.get(i) == null) {
                break;
            }
            if (docArrayList.get(i).getFileid() == doc.getFileid()) {
                docArrayList.remove(i);
                docArrayList.add(i, doc);
                break;
            }
        }
    }

    /**
     * Colours only the first occurrence, case-sensitively, and needs searchKey non-null; for "Math
     * notes" and key "notes" the span covers 5 to 10.
     */
    public SpannableString onSetKeyColor(String info) {
        if(!info.contains(searchKey)){
            return new SpannableString(info);
        }

        SpannableString spannableString = new SpannableString(info);
        spannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.tk_course_state)),
                info.indexOf(searchKey),info.indexOf(searchKey) + searchKey.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannableString;
    }
    public void setSearchKey(String searchKey){
        this.searchKey = searchKey;
    }

    /**
     * Stores the bitmap and empties the first item's download path, so that row no longer meets
     * the dot check for loading a thumbnail from that path; with an empty list it only redraws.
     */
    public void setWhiteBroad(Bitmap fileName){
        this.whiteBrodFileName = fileName;
        if(docArrayList.size() > 0) {
            docArrayList.get(0).setDownloadpath("");
        }
        notifyDataSetChanged();
    }
    /**
     * onUseCourse receives the whiteboard document and the media document that are now in use.
     */
    public interface onUpdateUseUiLisitener {
        void onUseCourse(ShareDoc fileDoc, ShareDoc midia);
    }
}

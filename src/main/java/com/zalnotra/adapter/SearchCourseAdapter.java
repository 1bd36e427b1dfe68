/*
 * Binds cloud-course search results, which are either files or folders, into rows with a preview
 * image, a name, a size or file count and an upload time. File rows get a fixed icon chosen by
 * extension, or a thumbnail loaded from the document server through Glide. Folder rows show a
 * folder icon and an open arrow. When a search key is set, its first match in the name is
 * coloured. The checkbox column appears only after setShowCb or setAllCb turns it on, and shows
 * from the next bind.
 */
package com.zalnotra.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.talmeno.Config;
import com.talmeno.manage.SharePadMgr;
import com.zalnotra.R;
import com.zalnotra.entity.SearchCourseBean;
import com.zalnotra.tools.FileUtils;
import com.zalnotra.ui.activity.TKBaseActivity;

import java.util.List;

public class SearchCourseAdapter extends BaseRecyclerViewAdapter<SearchCourseBean> {

    /**
     * Type value that marks an entry as a file; any other type is drawn as a folder.
     */
    public static final String FILETYPE = "fileinfo";
    private boolean isShowCb = false;
    private boolean osShowCb = false;
    private String searchKey;

    public SearchCourseAdapter(Context context, List<SearchCourseBean> dataList, int resId) {
        super(context, dataList, resId);

    }

    @Override
    protected void onBindData(RecyclerViewHolder holder, SearchCourseBean datas, final int position) {
        // The default icon is set first, so a recycled row does not keep an earlier item's preview
        // when no later branch replaces it.
        holder.getImageView(R.id.tk_iv_course_pre).setImageResource(R.drawable.tk_cloud_course_file_default);
        if (datas.getType().equals(FILETYPE)) {
            switch (datas.getFiletype()) {
                case "mp3":
                    holder.getImageView(R.id.tk_iv_course_pre).setImageResource(R.drawable.tk_cloud_course_mp3);

                    break;
                case "zip":
                    holder.getImageView(R.id.tk_iv_course_pre).setImageResource(R.drawable.tk_cloud_zip);

                    break;

                case "mp4":
                    // The thumbnail path is the part of swfpath before its first dot plus
                    // "-1.jpg", so "a/b.mp4" gives "a/b-1.jpg". Glide is not started once the
                    // activity is destroyed, and the cast requires the context to be a
                    // TKBaseActivity.
                    if (datas.getDownloadpath().contains(".") && !((TKBaseActivity) mContext).isDestroyed()) {
                        String imagePath = datas.getSwfpath().split("\\.")[0] + "-1.jpg";

                        // The URL is Config.REQUEST_HEADERS, then the document server address,
                        // then the image path, then a query: the entry's tailor string when it is
                        // present, otherwise a 276x160 centre crop.
                        Glide.with(mContext).load(Config.REQUEST_HEADERS +
                                SharePadMgr.getInstance().getDocServerAddr() +
                                imagePath + (!TextUtils.isEmpty(datas.getTailor()) ? "?" + datas.getTailor() : "?imageMogr2/gravity/center/crop/276x160")
                        ).into(holder.getImageView(R.id.tk_iv_course_pre));
                    }
                    break;

                default:
                    // A fileprop of 2 shows the pptx icon first and then tries to replace it with
                    // a thumbnail built from downloadpath instead of swfpath.
                    if (datas.getFileprop() == 2) {
                        holder.getImageView(R.id.tk_iv_course_pre).setImageResource(R.drawable.tk_cloud_pptx);

                        if (datas.getDownloadpath().contains(".") && !((TKBaseActivity) mContext).isDestroyed()) {
                            String imagePath = datas.getDownloadpath().split("\\.")[0] + "-1.jpg";

                            Glide.with(mContext).load(Config.REQUEST_HEADERS +
                                    SharePadMgr.getInstance().getDocServerAddr() +
                                    imagePath + (!TextUtils.isEmpty(datas.getTailor()) ? "?" + datas.getTailor() : "?imageMogr2/gravity/center/crop/276x160")
                            ).into(holder.getImageView(R.id.tk_iv_course_pre));
                        }
                    } else {
                        // Other files keep their own extension, so "x/doc.png" becomes
                        // "x/doc-1.png". Only the first two dot-separated parts are joined, so
                        // anything after a second dot is not used.
                        if (datas.getSwfpath().contains(".") && !((TKBaseActivity) mContext).isDestroyed()) {
                            String imagePath1 = datas.getSwfpath().split("\\.")[0];
                            String imagePath2 = datas.getSwfpath().split("\\.")[1];

                            String imagePath = imagePath1 + "-1" + "." + imagePath2;
                            Glide.with(mContext).load(Config.REQUEST_HEADERS +
                                    SharePadMgr.getInstance().getDocServerAddr() +
                                    imagePath + (!TextUtils.isEmpty(datas.getTailor()) ? "?" + datas.getTailor() : "?imageMogr2/gravity/center/crop/276x160")
                            ).into(holder.getImageView(R.id.tk_iv_course_pre));
                        }
                    }
                    break;
            }
            // Files show getName and folders show getTitle; the highlighted form is used only when
            // a search key is set.
            holder.getTextView(R.id.tk_tv_course_name).setText(TextUtils.isEmpty(searchKey) ? datas.getName() : onSetKeyColor(datas.getName()));
            holder.getTextView(R.id.tk_tv_file_size).setText(FileUtils.getFileSizeDescription(datas.getSize()));
            holder.getImageView(R.id.tk_iv_cloud_open_folder).setVisibility(View.GONE);

        } else {
            holder.getImageView(R.id.tk_iv_course_pre).setImageResource(R.drawable.tk_cloud_disk_folder);
            holder.getImageView(R.id.tk_iv_cloud_open_folder).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.tk_tv_course_name).setText(TextUtils.isEmpty(searchKey) ? datas.getTitle() : onSetKeyColor(datas.getTitle()));
            // Folders show a file count through a formatted string resource instead of a size.
            holder.getTextView(R.id.tk_tv_file_size).setText(mContext.getString(R.string.tk_cloud_file_count, datas.getFileCount()));
        }

        // The checkbox and its container both follow isShowCb, while the selected state comes from
        // each item, so it survives view recycling.
        holder.getView(R.id.iv_select_course).setVisibility(isShowCb ? View.VISIBLE : View.GONE);
        holder.getView(R.id.rl_cb_course).setVisibility(isShowCb ? View.VISIBLE : View.GONE);
        ((ImageView) holder.getView(R.id.iv_select_course)).setSelected(datas.isSelect());
        holder.getTextView(R.id.tk_tv_file_time).setText(datas.getUploadtime());
    }

    /**
     * 显示选择按钮
     */
    public void setShowCb(boolean isSelect) {
        this.isShowCb = isSelect;
    }

    /**
     * 全部选择
     */
    public void setAllCb(boolean showCb) {
        // Records the select-all flag in osShowCb and always turns the checkbox column on.
        this.osShowCb = showCb;
        this.isShowCb = true;
    }

    /**
     * Colours only the first occurrence of searchKey; for the name "Math notes" and the key "no",
     * characters 5 to 7 are coloured. Names without the key are returned unstyled.
     * SPAN_EXCLUSIVE_INCLUSIVE means text inserted right after the match also takes the colour.
     */
    public SpannableString onSetKeyColor(String name) {
        if (!name.contains(searchKey)) {
            SpannableString mSpannableString = new SpannableString(name);
            return mSpannableString;
        }

        SpannableString mSpannableString = new SpannableString(name);
        mSpannableString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.tk_course_state)), name.indexOf(searchKey),
                name.indexOf(searchKey) + searchKey.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return mSpannableString;
    }

    /**
     * Binding reads this key to choose between plain and highlighted names, so it takes effect on
     * the next bind.
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

}

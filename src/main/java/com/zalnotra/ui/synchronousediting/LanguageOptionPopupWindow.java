/*
 * Shows a drop-down list of 18 language names below an anchor view and reports the one the user
 * taps. The popup and its adapter are built once in the constructor; showPop highlights the
 * current language and opens the list. A tap stores the choice, calls onSelectLanguage, then
 * dismisses. Any dismissal reaches onDismiss, which calls onDisMiss, so a selection gives
 * onSelectLanguage before onDisMiss. When the listener is null, both calls are skipped.
 */
package com.zalnotra.ui.synchronousediting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnotra.R;
import com.talmeno.utils.KeyBoardUtil;
import com.talmeno.tools.ScreenScale;

public class LanguageOptionPopupWindow implements PopupWindow.OnDismissListener {
    private int currentNum = 1;
    private int nums = 1;
    private Context mContext;
    private PopupWindow popupWindow;
    private ListView listView;
    private PageAdapter adapter;
    /**
     * The name shown highlighted. It starts as the first entry and is kept from one opening to the
     * next.
     */
    private String currentString = "";

    /**
     * The order here sets both the row order and the index passed to onSelectLanguage.
     */
    String [] languages = new String[]{"Textile","C","C++","CSS","Go","HTML","Java","Javascript","Markdown","Pascal",
            "Perl","PHP","Python","R","Ruby","Rust","SQL","Swift"};
    public LanguageOptionPopupWindow(Context context) {
        mContext = context;
        currentString = languages[0];
        initView();
    }

    public PopupWindowListener listener;

    /**
     * 隐藏时进行的操作
     */
    @Override
    public void onDismiss() {
        if (listener != null) {
            listener.onDisMiss();
        }
    }

    public interface PopupWindowListener {
        /**
         * 隐藏
         */
        void onDisMiss();

        /**
         * 选择语言
         *
         * @param page
         */
        void onSelectLanguage(String page,int index);
    }

    public void setListener(PopupWindowListener toolsListener) {
        this.listener = toolsListener;
    }

    /**
     * The size is fixed at 148 by 225 dp. The transparent background, together with
     * outside-touchable and focusable, lets a tap outside the popup or the back key close it.
     */
    private void initView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout
                .tk_layout_language_option, null, false);
        listView = (ListView) view.findViewById(R.id.page_listview);
        adapter = new PageAdapter();
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        if (popupWindow == null) {
            popupWindow = new PopupWindow(mContext);
        }
        popupWindow.setContentView(view);
        popupWindow.setWidth(KeyBoardUtil.dp2px(mContext, 148));
        popupWindow.setHeight(KeyBoardUtil.dp2px(mContext, 225));
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(this);
    }

    /**
     * 显示弹出框
     */
    public void showPop(View view,String curLang) {
        if (popupWindow == null) {
            return;
        }
        // An empty or null curLang keeps the last chosen language highlighted.
        if (!TextUtils.isEmpty(curLang)) {
            currentString = curLang;
        }
        // Rebinding the rows refreshes the highlight for the new currentString.
        adapter.notifyDataSetChanged();
        // Centers the popup under the anchor: a 300 px anchor and a 296 px popup give xpos 150 -
        // 148 = 2. The -10 y offset raises the popup 10 px above the anchor's bottom edge.
        int xpos = view.getWidth() / 2 - popupWindow.getWidth() / 2; // 居中显示，并设置偏移
        popupWindow.showAsDropDown(view, xpos, -10);
        listView.setSelection(currentNum - 2);
    }

    /**
     * 关闭弹出框
     */
    public void dismissPop() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    class PageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return languages.length;
        }

        @Override
        public Object getItem(int position) {
            return languages[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows reuse the TextView kept in the ViewHolder tag, so inflation and
            // scaling run only for new rows.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout
                        .tk_item_page_list_tv, null, false);
                viewHolder.tv_num = (TextView) convertView.findViewById(R.id.page_list_tv);
                ScreenScale.scaleView(convertView, "PageNumAdapter");
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.tv_num.setText(languages[position]);
            // Matching is by exact, case-sensitive name, so curLang must equal an entry, such as
            // "C++", for its row to be highlighted.
            if(currentString.equals(languages[position])){
                viewHolder.tv_num.setTextColor(mContext.getResources().getColor(R.color.color_ff3997F8));
            }else{
                viewHolder.tv_num.setTextColor(mContext.getResources().getColor(R.color.white));
            }
            // The click listener is set on every bind because a recycled row may now show a
            // different position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentString = languages[position];
                    if (listener != null) {
                        listener.onSelectLanguage(currentString,position);
                    }
                    dismissPop();
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView tv_num;
        }
    }
}

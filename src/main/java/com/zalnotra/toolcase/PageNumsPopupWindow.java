/*
 * Shows a drop-up list of page numbers for the page bar and reports the tapped page to a listener.
 * The list and popup are built once in the constructor and refilled on each show from the bean's
 * page count and current page. The bean and arrow passed to the latest show are kept, so the click
 * handler and dismiss handler can use them. Showing while already open closes the popup instead.
 */
package com.zalnotra.toolcase;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talmeno.bean.ShowPageBean;
import com.zalnotra.R;

import java.util.ArrayList;
import java.util.List;

/** The page picker of the page bar: the document's pages in a list above the page number. */
public class PageNumsPopupWindow {

    /**
     * Receives the picked page as a 1-based number together with the bean that was current when
     * the list was shown.
     */
    public interface onNumListener {
        void setNum(int num, ShowPageBean bean);
    }

    private final PopupWindow popupWindow;
    private final ListView listView;
    private ImageView arrow;
    private ShowPageBean showPageBean;
    private onNumListener listener;

    public PageNumsPopupWindow(Context context) {
        listView = (ListView) LayoutInflater.from(context).inflate(R.layout.tk_popup_page_nums, null);
        popupWindow = new PopupWindow(listView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background is set so the popup, being outside touchable, closes when the
        // user taps anywhere off it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The arrow stays null until the first show, so a dismiss before then must not
                // touch it.
                if (arrow != null) {
                    arrow.setRotation(0);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing first resets the arrow rotation through the dismiss listener before
                // the listener acts on the page.
                dismisspop();
                if (listener != null) {
                    // List rows are 0-based, pages 1-based: tapping row 2 reports page 3.
                    listener.setNum(position + 1, showPageBean);
                }
            }
        });
    }

    public void SetonNumListener(onNumListener listener) {
        this.listener = listener;
    }

    /**
     * Lists pages 1 to the bean's page count, the current one checked, above the page bar
     * (barHeight high); tapping the number again closes it.
     */
    public void showPopPen(TextView tvNums, ImageView arrow, int barHeight, ShowPageBean bean) {
        // Acts as a toggle: a second tap while open only closes.
        if (popupWindow.isShowing()) {
            dismisspop();
            return;
        }
        this.arrow = arrow;
        this.showPageBean = bean;
        List<String> pages = new ArrayList<>();
        // A page count of zero or less leaves the list empty.
        for (int i = 1; i <= bean.getFiledata().getPagenum(); i++) {
            pages.add(String.valueOf(i));
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(tvNums.getContext(), android.R.layout.simple_list_item_activated_1, pages));
        // The current page is 1-based, so page 3 checks row 2.
        listView.setItemChecked(bean.getFiledata().getCurrpage() - 1, true);
        // Measuring gives the list height used for the vertical offset below.
        listView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        arrow.setRotation(180);
        // The offset lifts the popup from the number's bottom by the list height plus the bar
        // height, so it sits above the bar: with a 400 px list and a 60 px bar it shifts up 460
        // px.
        popupWindow.showAsDropDown(tvNums, 0, -barHeight - listView.getMeasuredHeight());
    }

    public void dismisspop() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}

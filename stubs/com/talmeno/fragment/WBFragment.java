package com.talmeno.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talmeno.bean.ShareDoc;
import com.talmeno.common.ToolsType;
import com.talmeno.manage.WhiteBoradConfig;
import com.talmeno.manage.WhiteBoradManager;

/**
 * The whiteboard screen of the classroom. Stand-in: the product draws documents with a web
 * engine, which is not rebuilt here; this plain view shows the current document, its page, the
 * tool with its colour and size, and the scale, and follows every change.
 */
public class WBFragment extends Fragment implements WhiteBoradManager.OnWhiteBoardChangeListener {

    private TextView boardView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boardView = new TextView(getContext());
        boardView.setGravity(Gravity.CENTER);
        boardView.setBackgroundColor(Color.WHITE);
        boardView.setTextColor(Color.DKGRAY);
        WhiteBoradManager.getInstance().addOnWhiteBoardChangeListener(this);
        WhiteBoradConfig.getsInstance().showBlankPage();
        onWhiteBoardChanged();
        return boardView;
    }

    @Override
    public void onDestroyView() {
        WhiteBoradManager.getInstance().removeOnWhiteBoardChangeListener(this);
        boardView = null;
        super.onDestroyView();
    }

    /** Back to the mouse: the board is pointed at, not drawn on. */
    public void setDefaultTools() {
        WhiteBoradConfig.getsInstance().setHideDraw(true);
        WhiteBoradConfig.getsInstance().setToolsType(ToolsType.defaule);
    }

    @Override
    public void onWhiteBoardChanged() {
        if (boardView == null) {
            return;
        }
        ShareDoc doc = WhiteBoradManager.getInstance().getCurrentFileDoc();
        WhiteBoradConfig config = WhiteBoradConfig.getsInstance();
        boardView.setText(doc.getFilename() + "  " + doc.getCurrentPage() + " / " + doc.getPagenum()
                + "\n" + (config.getToolsType() + " " + config.getToolSettings()).trim() + "  x" + config.getScale()
                + (WhiteBoradManager.getInstance().isFullScreen() ? "  full screen" : ""));
    }
}

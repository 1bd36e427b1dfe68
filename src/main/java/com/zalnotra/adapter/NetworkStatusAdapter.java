/*
 * Lists per-peer network figures, leaving out the local user. The constructor moves entries whose
 * peerId matches the local user into netWorkBeans and removes them from networkStatusBeans.
 * Because that field is the list passed in, the caller's list loses those entries too. getView
 * formats each remaining entry with NetworkStatusPopupWindow.bit2kbps and packetsLost, and reuses
 * row views through a ViewHolder stored in the tag.
 */
package com.zalnotra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnotra.R;
import com.zalnotra.entity.UpAndDownNetWorkBean;
import com.zalnotra.toolcase.NetworkStatusPopupWindow;
import com.velmeren.room.TKRoomManager;

import java.util.ArrayList;
import java.util.List;

public class NetworkStatusAdapter extends BaseAdapter {

    public Context context;
    public List<UpAndDownNetWorkBean> networkStatusBeans = new ArrayList<>();
    /**
     * Collects every entry whose peerId matches the local user, including duplicates for the same
     * peer.
     */
    public List<UpAndDownNetWorkBean> netWorkBeans = new ArrayList<>();

    public NetworkStatusAdapter(Context context, List<UpAndDownNetWorkBean> beans) {
        this.context = context;
        this.networkStatusBeans = beans;

        for (int i = 0; i < networkStatusBeans.size(); i++) {

            // Uses equals on getPeerId(), so every entry must have a non-null peerId.
            if (networkStatusBeans.get(i).getPeerId().equals(TKRoomManager.getInstance().getMySelf().peerId)) {

                netWorkBeans.add(networkStatusBeans.get(i));
            }
        }
        // removeAll drops every element equal to one in netWorkBeans, so all of the local user's
        // rows leave the list shown.
        networkStatusBeans.removeAll(netWorkBeans);
    }

    @Override
    public int getCount() {
        return networkStatusBeans.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; getView reads networkStatusBeans directly instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A new row is inflated and its seven TextViews are cached in a ViewHolder set as the tag.
        // A recycled view reuses that holder instead of calling findViewById again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.network_status_adapter, parent, false);
            vh = new ViewHolder();
            vh.tv_network_item_name = convertView.findViewById(R.id.tv_network_item_name);
            vh.tv_up_network_item = convertView.findViewById(R.id.tv_up_network_item);
            vh.tv_down_network_item = convertView.findViewById(R.id.tv_down_network_item);
            vh.tv_up_packet_loss_item = convertView.findViewById(R.id.tv_up_packet_loss_item);
            vh.tv_down_packet_loss_item = convertView.findViewById(R.id.tv_down_packet_loss_item);
            vh.tv_up_network_delay_item = convertView.findViewById(R.id.tv_up_network_delay_item);
            vh.tv_down_network_delay_item = convertView.findViewById(R.id.tv_down_network_delay_item);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        vh.tv_network_item_name.setText(networkStatusBeans.get(position).getNickName());
        vh.tv_up_network_item.setText(NetworkStatusPopupWindow.bit2kbps(networkStatusBeans.get(position).getUpBitsPerSecond()));
        // The down bit rate is turned into a String by concatenation before bit2kbps, while the up
        // rate is passed as returned.
        vh.tv_down_network_item.setText(NetworkStatusPopupWindow.bit2kbps(networkStatusBeans.get(position).getDownBitsPerSecond() + ""));
        // The up packet counts are parsed with Long.parseLong, which throws on non-numeric text,
        // and are passed total first, lost second. The down counts are passed as returned.
        vh.tv_up_packet_loss_item.setText(NetworkStatusPopupWindow.packetsLost(Long.parseLong(networkStatusBeans.get(position).getUpTotalPackets()), Long.parseLong(networkStatusBeans.get(position).getUpPacketsLost())));
        vh.tv_down_packet_loss_item.setText(NetworkStatusPopupWindow.packetsLost(networkStatusBeans.get(position).getDownTotalPackets(), networkStatusBeans.get(position).getDownPacketsLost()));

        // The up delay is an integer string, and zero or negative values show as 0ms. Example:
        // "-1" shows 0ms and "35" shows 35ms.
        if (Integer.parseInt(networkStatusBeans.get(position).getUpTurrentDelay()) > 0) {
            vh.tv_up_network_delay_item.setText(networkStatusBeans.get(position).getUpTurrentDelay() + "ms");
        } else {
            vh.tv_up_network_delay_item.setText("0ms");
        }
        // The down delay is read as a number, with the same rule: anything at or below 0 shows
        // 0ms.
        if (networkStatusBeans.get(position).getDownCurrentDelay() > 0) {
            vh.tv_down_network_delay_item.setText(networkStatusBeans.get(position).getDownCurrentDelay() + "ms");
        } else {
            vh.tv_down_network_delay_item.setText("0ms");
        }
        return convertView;
    }


    class ViewHolder {
        TextView tv_network_item_name;
        TextView tv_up_network_item;
        TextView tv_down_network_item;
        TextView tv_up_packet_loss_item;
        TextView tv_down_packet_loss_item;
        TextView tv_up_network_delay_item;
        TextView tv_down_network_delay_item;
    }
}

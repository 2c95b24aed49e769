/*
 * Turns a list of IndexItem into rows of an icon and a label, both looked up from the resource
 * names each item carries; a null list is shown as empty.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.model.IndexItem;
import cn.m4399.recharge.utils.common.ResUtil;

import java.util.List;

/**
 * 用于索引的元素列表
 */
public class IndexAdapter extends BaseAdapter {
    protected Context context;
    private List<IndexItem> items;

    public IndexAdapter(Context context, List<IndexItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list shows nothing instead of failing.
        if (items == null) return 0;
        else return items.size();
    }

    @Override
    public Object getItem(int position) {
        // No item or id is exposed, so click handlers have to work from the position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IndexItem item = items.get(position);

        View view = LayoutInflater.from(context).inflate(ResUtil.getLayoutId("m4399_ope_index_item"), null);
        ImageView icon = view.findViewById(ResUtil.getId("icon"));
        TextView name_tv = view.findViewById(ResUtil.getId("name_tv"));

        // getNameKey and getIconKey hold resource names, not ids; ResUtil resolves them when the
        // row is drawn.
        name_tv.setText(ResUtil.getString(item.getNameKey()));
        icon.setImageResource(ResUtil.getDrawableId(item.getIconKey()));

        return view;
    }
}

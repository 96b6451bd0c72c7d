package com.dravavex.android.ZxswElf.Adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dravavex.android.ZxswElf.Net.APIOwnerGetHostOwnerID;
import com.dravavex.android.ZxswElf.Views.CmbCustItem;

import java.util.List;

/**
 * Spinner adapter over the upstream distributors; the caller keeps the list and refills it in place.
 */
public class CmbOwnerAdapter extends BaseAdapter
{
    private List<APIOwnerGetHostOwnerID.Resp.OwnerInfo> list;

    public CmbOwnerAdapter(List<APIOwnerGetHostOwnerID.Resp.OwnerInfo> list)
    {
        this.list = list;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int i)
    {
        return list.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        // BaseAdapter's drop-down rows come from here too.
        CmbCustItem item = view != null && view instanceof CmbCustItem ? (CmbCustItem) view : new CmbCustItem(viewGroup.getContext());
        item.SetModel(list.get(i));
        return item;
    }
}

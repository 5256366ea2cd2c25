/*
 * Loads lists of PpiAdItem through AdListLoader and exposes them as a List by delegating each List
 * method to an internal ArrayList. A separate attribute map holds list-level data, of which only
 * the header message is used here. refresh applies client-side filtering that drops items already
 * clicked, without points, out of schedule, or installed without a valid click. getEarnPoints
 * loads a list and sums its points.
 */
package com.tnkfactory.ad;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class PpiAdItemList extends AdListLoader implements List<PpiAdItem> {

    /**
     * filterItems replaces this reference instead of editing the list in place, so iterators and
     * subLists taken before a refresh keep using the old list.
     */
    private List<PpiAdItem> items = new ArrayList<PpiAdItem>();

    private Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * Keeps an item only if its appId is not 0, it is not among ClickStore's clicked app ids, it
     * has a positive point amount and a non-null unit, and PackageChecker accepts its date and
     * hour window. Installed items marked noInstall "Y" also need a valid click. For example, an
     * item with pointAmount 0 is dropped before any click or install state matters.
     */
    private void filterItems(Context context) {

        List<PpiAdItem> new_list = new ArrayList<PpiAdItem>();

        Set<Long> clicked_app_ids = ClickStore.getClickedAppIds(context);

        for (PpiAdItem item : items) {

            long app_id = item.getAppId();
            if (app_id == 0)
                continue;

            if (clicked_app_ids.contains(app_id)) {
                continue;
            }

            boolean is_ins_pkg = item.isInstalled(context);
            boolean is_non_ins = "Y".equals(item.noInstall);
            // Both calls read the first campaign entry, so an item with an empty campaign list
            // throws here.
            long point = item.getPointAmount();
            String point_unit = item.getPointUnit();

            if (point <= 0 || point_unit == null) {
                continue;
            }

            boolean has_valid_click = item.hasValidClick(context);

            if ((is_ins_pkg && is_non_ins) && !has_valid_click)
                continue;

            // 클릭 유효한 경우
            if (is_ins_pkg && has_valid_click)
                item.clickValid = true;
            else
                item.clickValid = false;

            if (PackageChecker.isAvailable(context, item.startDate, item.endDate, item.startTime, item.endTime, item.startHour, item.endHour))
                new_list.add(item);
        }
        // Filtering keeps the original order of the surviving items.
        items = new_list;
    }


    public static PpiAdItemList getAdItemList(Context context) {

        return PpiAdItemList.loadList(context, 0, 0);
    }

    public static PpiAdItemList getAdItemList(Context context, int clientId) {

        return PpiAdItemList.loadList(context, clientId, 0);
    }

    /**
     * Only this overload initialises SdkManager first; the two shorter overloads go straight to
     * loadList with 0 for the missing arguments.
     */
    public static PpiAdItemList getAdItemList(Context context, int clientId, int category) {

        SdkManager.getInstance().init(context);
        return PpiAdItemList.loadList(context, clientId, category);
    }

    /**
     * Loads a new list on each call. Each long point amount is added into an int total with +=,
     * which narrows the sum to int.
     */
    public static int getEarnPoints(Context context) {

        PpiAdItemList list = PpiAdItemList.getAdItemList(context);
        int earn_points = 0;

        for (PpiAdItem item : list) {
            earn_points += item.getPointAmount();
        }
        return earn_points;
    }


    public static PpiAdItemList getRewardList(Context context) {

        return PpiAdItemList.loadRewardList(context);
    }

    public PpiAdItemList() {
    }

    @Override
    public void add(int location, PpiAdItem object) {
        items.add(location, object);
    }

    @Override
    public boolean add(PpiAdItem object) {
        return items.add(object);
    }

    @Override
    public boolean addAll(int location, Collection<? extends PpiAdItem> collection) {
        return items.addAll(location, collection);
    }

    @Override
    public boolean addAll(Collection<? extends PpiAdItem> collection) {
        return items.addAll(collection);
    }

    @Override
    public void clear() {
        // Also removes the header message, because it lives in the attribute map.
        items.clear();
        attributes.clear();
    }

    @Override
    public boolean contains(Object object) {
        return items.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return items.containsAll(collection);
    }

    @Override
    public PpiAdItem get(int location) {
        return items.get(location);
    }

    public String getHeaderMessage() {
        // Returns null until setHeaderMessage has stored a value.
        return (String) attributes.get("hdr_msg");
    }

    @Override
    public int indexOf(Object object) {
        return items.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<PpiAdItem> iterator() {
        return items.iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return items.lastIndexOf(object);
    }

    @Override
    public ListIterator<PpiAdItem> listIterator() {
        return items.listIterator();
    }

    @Override
    public ListIterator<PpiAdItem> listIterator(int location) {
        return items.listIterator(location);
    }

    /**
     * Filters the items already held instead of reloading them, so a refresh can only shrink the
     * list and update clickValid.
     */
    public void refresh(Context context) {

        filterItems(context);
    }

    @Override
    public PpiAdItem remove(int location) {
        return items.remove(location);
    }

    @Override
    public boolean remove(Object object) {
        return items.remove(object);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return items.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return items.retainAll(collection);
    }

    @Override
    public PpiAdItem set(int location, PpiAdItem object) {
        return items.set(location, object);
    }

    public void setHeaderMessage(String msg) {
        attributes.put("hdr_msg", msg);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public List<PpiAdItem> subList(int start, int end) {
        return items.subList(start, end);
    }

    @Override
    public Object[] toArray() {
        return items.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return items.toArray(array);
    }

    @Override
    public String toString() {
        // Shows only the items; the header message is not included.
        return items.toString();
    }
}

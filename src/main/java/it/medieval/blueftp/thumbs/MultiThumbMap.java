/*
 * Multimap from a numeric id to a list of strings. put appends and keeps duplicates, remove drops
 * one matching entry and removes the id once its list is empty, and get hands back a copy so
 * callers cannot change the stored list.
 */
package it.medieval.blueftp.thumbs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

final class MultiThumbMap
{
    private final HashMap<Long, ArrayList<String>> hm;

    public MultiThumbMap()
    {
        hm = new HashMap<Long, ArrayList<String>>();
    }

    public final boolean isEmpty()
    {
        return hm.isEmpty();
    }

    /**
     * Returns the live key view of the map, which changes as put and remove run.
     */
    public final Set<Long> keySet()
    {
        return hm.keySet();
    }

    public final ArrayList<String> get(long id)
    {
        ArrayList<String> temp = hm.get(id);
        return temp != null ? new ArrayList<String>(temp) : null;
    }

    public final void put(long id, String data)
    {
        ArrayList<String> al = hm.get(id);

        if (al == null)
        {
            al = new ArrayList<String>();
            hm.put(id, al);
        }

        al.add(data);
    }

    public final void remove(long id, String data)
    {
        ArrayList<String> al = hm.get(id);

        if (al != null)
        {
            int index = al.indexOf(data);

            if (index >= 0)
                al.remove(index);

            if (al.isEmpty())
                hm.remove(id);
        }
    }
}

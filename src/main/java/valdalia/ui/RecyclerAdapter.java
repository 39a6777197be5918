package valdalia.ui;

import android.support.v7.widget.RecyclerView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 *  Subclasses provide the items through {@code getList()}
 */

@SuppressWarnings("unused")
public abstract class RecyclerAdapter <VH extends IDHolder<T>, T> extends RecyclerView.Adapter<VH> {
    /**
     * Stable ids are turned on only when the concrete class itself declares a method named getId.
     */
    public RecyclerAdapter() {
        Method[] methods = getClass().getDeclaredMethods();
        for (Method method : methods) {
            if(method.getName().equals("getId")){
                setHasStableIds(true);
                break;
            }
        }
    }

    //Overriding this enables stable ids, default returns index in list
    protected long getId(T model) {
        // Takes time proportional to the list length, and gives -1 when the model is not in the
        // list.
        return getList().indexOf(model);
    }

    protected long longFromHex(String hex){
        // Keeps at most the first 16 hex digits, e.g. 20 digits use the first 16, read as an
        // unsigned value so "ffffffffffffffff" gives -1.
        return Long.parseUnsignedLong(hex.substring(0, hex.length() <= 16 ? hex.length() : 16), 16);
    }

    HashMap<String, Long> longMap = new HashMap<>();
    long VALUE = 1;
    /**
     * Each distinct string gets the next number starting at 1, and the map never shrinks, so ids
     * depend on the order strings are first seen.
     */
    protected long longFromString(String string){
        if(!longMap.containsKey(string)){
            longMap.put(string, VALUE++);
        }
        return longMap.get(string);
    }
    
    //from Guid
    protected long longFromGuid(String guid){
        // Uses only the upper 64 bits, so two GUIDs that differ only in their lower half get the
        // same id.
        return UUID.fromString(guid).getMostSignificantBits();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.bindObject(getList().get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, but binding and getItemId still need it to be non-null.
        return getList() != null ? getList().size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return getId(getList().get(position));
    }

    protected abstract List<T> getList();
}

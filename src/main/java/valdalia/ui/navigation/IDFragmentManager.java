package valdalia.ui.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.valdalia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * Keeps a tree of fragment nodes keyed by UUID; each node's fragment is added under its id string
 * as tag, so every lookup goes through findFragmentByTag.
 */
public class IDFragmentManager {
	final static String PREF = "ID_FRAGMENT_MANAGER";
	final static String LIST = PREF+"_LIST";
	final static String CURRENT = PREF+"_CURRENT";
	final static String OLD = PREF+"_OLD";
	
	/**
	 * One instance per FragmentManager; entries of destroyed FragmentManagers are dropped on the
	 * next call, so no old activity is kept.
	 */
	static HashMap<FragmentManager,IDFragmentManager> singletons = new HashMap<FragmentManager, IDFragmentManager>();
	
	public static IDFragmentManager getInstance(FragmentManager manager) {
		
		singletons.keySet().removeIf(FragmentManager::isDestroyed);
		if (!singletons.containsKey(manager)) {
			singletons.put(manager, new IDFragmentManager());
			singletons.get(manager).manager = manager;			
		}
		
		return singletons.get(manager);
	}
	
	public void instantiateFragments(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(LIST)) {
			// Restores the node graph; a parcel writes current, old and each node of list apart, so
			// they and every node's children are looked up in list by id to be the nodes held there.
			list = (HashMap<UUID, FChild>) savedInstanceState.getSerializable(LIST);
			current = (FChild) savedInstanceState.getSerializable(CURRENT);
			old = (FChild) savedInstanceState.getSerializable(OLD);
			current = current == null ? null : list.get(current.id);
			old = old == null ? null : list.get(old.id);
			for (FChild n : list.values())
				for (int i = 0; i < n.children.size(); i++)
					n.children.set(i, list.get(n.children.get(i).id));
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		if (list != null) {
			try {
				outState.putSerializable(LIST, list);
				outState.putSerializable(CURRENT, current);
				outState.putSerializable(OLD,old);
			} catch (Exception e) {
				
			}
		}
	}
	
	FragmentManager manager;
	FChild current;
	FChild old;
	
	//List of all fragment ids and their information(children, next, prev, etc.)
	HashMap<UUID,FChild> list = new HashMap<UUID,FChild>();
	
	private void recurList(FChild n) {
		if (n != null) {
			list.put(n.id, n);
			Iterator<FChild> ii = n.children.iterator();
			while (ii.hasNext()) {
				recurList(ii.next());
			}
		}
	}

	public UUID init(int container,Fragment fragment) {
		FChild n = new FChild();
		n.container = container;
		// The fragment is added and then detached at once, so it stays registered by tag but shows
		// nothing until commit attaches it.
		manager.beginTransaction().add(n.container, fragment, n.id.toString()).detach(fragment).commitNow();
		list.put(n.id,n);
		return n.id;
	}
	
	public IDFragmentManager push(int container,Fragment fragment) {
		UUID n = init(container,fragment);
		if(current != null) {
			current.next = n;
			current.children.add(list.get(n));
			list.get(n).prev = current.id;
		}
		return switchTo(n, false);
	}
	
	/**
	 * With to_top, follows next links to the end of the chain. Every child of the chosen node is
	 * then removed, and next pointers up the prev chain are rewritten so they lead back to it.
	 */
	public IDFragmentManager switchTo(UUID id,boolean to_top) {
		if (!list.containsKey(id))
			return this;
		current = list.get(id);
		if (to_top) {
			while (current != null && current.next != null) {
				current = list.get(current.next);
			}
		}
		
		if (current != null) {
			// recurRemove detaches each child from current.children, so iterate over a copy
			Iterator<FChild> ii = new ArrayList<FChild>(current.children).iterator();
			while (ii.hasNext()) {
				recurRemove(ii.next());
			}
			
			FChild temp = current;
			
			// Rewrites each ancestor's next so to_top from any ancestor returns to this branch.
			while (temp.prev != null) {
				list.get(temp.prev).next = temp.id;
				temp = list.get(temp.prev);
			}
		}
		return this;
	}
	
	public IDFragmentManager pop() {
		//Returns null if manager is now empty
		if (current == null) 
			return null;
		
		// Removes current together with its whole subtree before moving back to its parent.
		recurRemove(current);
		
		if (current.prev == null) {
			current = null;
			return null;
		} else {
			current = list.get(current.prev);			
		}
		
		return this;
	}
	
	public IDFragmentManager popTo(UUID id) {
		// A null id pops everything.
		while ((id == null && current != null) || (id != null && current != null && !id.equals(current.id))) {
			recurRemove(current);
			
			if (current.prev == null) {
				current = null;
			} else {
				current = list.get(current.prev);			
			}
		}
		
		return this;
	}
	
	/**
	 * Returns null when nothing changed since the last commit; otherwise shows current and hides
	 * the node that was shown before it in the same container.
	 */
	public UUID commit() {
		//If you want to add your top level fragments to IDFragmentManagers list in a predetermined order, just call init() as many times as you want with all your different fragments.
		if (old == current) 
			return null;
		// After the last node is popped there is nothing to show; its fragment is already removed.
		if (current == null) {
			old = null;
			return null;
		}
		
		//Find visible current_old
		if (old != null && old.container != current.container) {
			Iterator<FChild> ii = list.values().iterator();
			while (ii.hasNext()) {
				FChild n = ii.next();
				if (n.visible && n.container == current.container && n != current) {
					old = n;
					break;
				}
			}
		}
		
		current.visible = true;
		if (old != null && old.container == current.container) {
			old.visible = false;
			// UUIDs are compared by reference, so these checks match only ids that share one
			// object, as push and switchTo set them.
			if (old.prev == current.id) {
				manager.beginTransaction()
				.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
				.attach(manager.findFragmentByTag(current.id.toString()))
				.detach(manager.findFragmentByTag(old.id.toString())).commit();
			} else if (old.next == current.id) {
				manager.beginTransaction()
				.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
				.attach(manager.findFragmentByTag(current.id.toString()))
				.detach(manager.findFragmentByTag(old.id.toString())).commit();
			} else {
				manager.beginTransaction()
				.attach(manager.findFragmentByTag(current.id.toString()))
				.detach(manager.findFragmentByTag(old.id.toString())).commit();
			}
		} else if (old == null){
			manager.beginTransaction().attach(manager.findFragmentByTag(current.id.toString())).commit();
		} else {
			manager.beginTransaction()
			.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
			.attach(manager.findFragmentByTag(current.id.toString())).commit();
		}
		old = current;
		
		return current.id;
	}
	
	public boolean hasBackstack() {
		return (current != null && current.prev != null);
	}
	
	/**
	 * Drops the node from list, removes its fragment, unlinks it from its parent's children and
	 * next, then recurses into its own children.
	 */
	private void recurRemove(FChild node) {
		if (node != null) {
			list.remove(node.id);
			manager.beginTransaction().remove(manager.findFragmentByTag(node.id.toString())).commit();
			
			if (node.prev != null && list.get(node.prev) != null) {
				list.get(node.prev).children.remove(node);
				if (list.get(node.prev).next == node.id)
					list.get(node.prev).next = null;
			}
			
			Iterator<FChild> ii = node.children.iterator();
			while (ii.hasNext()) {
				recurRemove(ii.next());
			}	
			node.children.clear();
		}
	}
}

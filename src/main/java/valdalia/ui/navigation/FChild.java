/*
 * A serializable node holding a random UUID, the ids of its neighbouring nodes, a container
 * number, a visibility flag and its child nodes.
 */
package valdalia.ui.navigation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class FChild implements Serializable{
	protected static final long serialVersionUID = 2922433572962127465L;
	protected UUID id = java.util.UUID.randomUUID();
	protected UUID next;
	protected UUID prev;
	protected int container;
	protected boolean visible;
	protected ArrayList<FChild> children = new ArrayList<FChild>();
	
}

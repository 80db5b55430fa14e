/*
 * One node of an in-memory tree, used for a mailbox's mail folders: it holds its item and the
 * nodes added under it, in the order they were added. A node that was never given a child has no
 * child list (getChildren returns null).
 */
package oracle.odc.importprocessor.email.ms.graph.api;

import java.util.ArrayList;
import java.util.List;

public class Node<T> {

	private final T data;
	private List<Node<T>> children;

	public Node(T data) {
		this.data = data;
	}

	public T getData() {
		return data;
	}

	/**
	 * Adds a node for the item as the last child of this one and returns it.
	 */
	public Node<T> addChild(T childData) {
		Node<T> child = new Node<T>(childData);
		if (children == null) {
			children = new ArrayList<Node<T>>();
		}
		children.add(child);
		return child;
	}

	public List<Node<T>> getChildren() {
		return children;
	}

	public boolean hasChildren() {
		return children != null && !children.isEmpty();
	}
}

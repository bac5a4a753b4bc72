/*
 * Keeps a navigation history of individual xrefs, with the current one on top. Pushing the xref
 * that sits just below the top moves back one step instead of growing the stack.
 */
package fr.lorvazo.genealogy.helpers;

import android.util.Log;

import java.io.Serializable;
import java.util.Stack;

public class IndividualStack implements Serializable {

	private static final long serialVersionUID = 2L;

	protected Stack<String> stack = new Stack<String>();

	public void push(String xref) {
		// go back if already in stack
		if (!this.stack.empty() && this.stack.search(xref) == 2) {
			this.stack.pop();        // pop current
			this.stack.pop();        // pop "from"
		}
		this.stack.add(xref);
		Log.d("GEN", "stack length: " + this.stack.size());
	}

	public String pop() {
		return this.stack.pop();
	}

	public String peek() {
		return this.stack.peek();
	}

	public int size() {
		return this.stack.size();
	}

}

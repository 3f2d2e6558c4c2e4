/*
 * Callback that a node's accept hands itself to.
 */
package jp.gr.java_conf.yamato.utils.node;

public interface Visitor {

	void visit(Node node);

}

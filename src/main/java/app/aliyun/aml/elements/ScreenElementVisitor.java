/*
 * Single-method callback that receives each screen element it is handed.
 */
package app.aliyun.aml.elements;

public interface ScreenElementVisitor {
	public void visit(ScreenElement element);
}

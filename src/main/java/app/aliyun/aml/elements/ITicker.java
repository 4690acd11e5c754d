package app.aliyun.aml.elements;

/**
 * Implemented by elements that advance on each tick by the elapsed amount dt.
 */
public interface ITicker {
	public void tick(long dt);
}

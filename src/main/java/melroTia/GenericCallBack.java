package melroTia;

/**
 * One-method callback that receives the source object and an untyped argument.
 */
public interface GenericCallBack {
	public void cb(Object who,Object arg);

}

/*
 * Adds precise mouse-wheel rotation on top of c_tools16 and sets 0x10000 in the mask passed up.
 */
package hob.awt;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public
class				c_tools17
extends				c_tools16
{

	public				c_tools17()
	{
		this(0);
	}

	protected			c_tools17(int rec_mask)
	{
		super(rec_mask | 0x10000);
	}

	/**
	 * Any MouseEvent that is not a MouseWheelEvent throws ClassCastException.
	 */
	@Override
	public double			mousewheelevent_get_precise_wheel_rotation(
						MouseEvent		evt
						)
	{
		return ((MouseWheelEvent)evt).getPreciseWheelRotation();
	}

}

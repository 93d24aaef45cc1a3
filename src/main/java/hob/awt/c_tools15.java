/*
 * Extends c_tools14 with reading the caps-lock and num-lock states from key events, the mouse
 * button count, and registering focus-traversal keys. On X11-based systems the constructor opens
 * reflective access to the private byte array that AWTEvent keeps in its bdata field, and looks up
 * the toolkit's numlock mask. keyevent_get_locking_states later reads the native modifier word out
 * of that array and turns it into lock-key flags. If the constructor cannot prepare this access,
 * the field stays null and every lookup answers 0.
 */
package hob.awt;

import hob.cuc.c_datahelper;
import hob.cuc.c_datareader;
import hob.cuc.c_iotools;
import hob.cuc.c_system;

import java.awt.AWTEvent;
import java.awt.AWTKeyStroke;
import java.awt.MouseInfo;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public
class				c_tools15
extends				c_tools14
{

	/**
	 * Accessible handle on AWTEvent.bdata; it stays null on non-X11 systems or when setup failed,
	 * and then keyevent_get_locking_states always returns 0.
	 */
	private Field				ds_awtevent_bdata;
	/**
	 * Masks tested against the native modifier word; while a mask is 0, the matching lock key is
	 * not reported.
	 */
	private int				im_numlock_mask, im_capslock_mask;

	public				c_tools15()
	{
		this(0);
	}

	protected			c_tools15(int rec_mask)
	{
		// Sets 0x80000 in the mask passed up, whatever the subclass supplied.
		super(rec_mask | 0x80000);
		// On other systems construction stops here, so all three fields keep null and 0.
		if (!c_system.is_x11_based())
			return;
		Field					ds_awtevent_bdata;

		try
		{
			ds_awtevent_bdata = AWTEvent.class.getDeclaredField("bdata");
			ds_awtevent_bdata.setAccessible(true);
			int				im_numlock_mask;

			try
			{
				// Reads numLockMask from the X11 toolkit class through the inherited reflective
				// helper. On any Throwable the mask falls back to 16 before the throwable goes to
				// c_datahelper.rethrow_system_critical.
				im_numlock_mask = (Integer)fast_inaccessible_read(
					Class.forName("sun.awt.X11.XToolkit"),
					"numLockMask"
					);
			}
			catch (Throwable thr)
			{
				im_numlock_mask = 16;
				c_datahelper.rethrow_system_critical(thr);
			}
			// capslock-mask is trivial and does not need to be dynamically
			// evaluated.
			int				im_capslock_mask
							= 2;
			// The fields are assigned only after every step has passed, so an exception from
			// getDeclaredField or setAccessible leaves no partial setup.
			this.im_numlock_mask = im_numlock_mask;
			this.im_capslock_mask = im_capslock_mask;
			this.ds_awtevent_bdata = ds_awtevent_bdata;
		}
		catch (Exception thr)
		{
			// The failure is only logged, so construction still completes.
			System.err.println("hob.awt.c_tools15.init() failed: "+ thr);
		}
	}

	@Override
	public int			get_number_of_mouse_buttons()
	{
		return MouseInfo.getNumberOfButtons();
	}

	/**
	 * Returns 0 when the event data cannot be decoded. Otherwise the value 2 means caps lock is on
	 * and 1 means num lock is on, while 0x20000 and 0x10000 mark that each state was read. Example
	 * with masks 2 and 16 and a modifier word of 0x12: 2 | 0x20000 | 1 | 0x10000 = 0x30003.
	 */
	@Override
	public int			keyevent_get_locking_states(
						KeyEvent		evt
						)
	{
		Field						pa;

		if ((pa = ds_awtevent_bdata) == null)
			return 0;
		byte[]				field;

		try
		{
			if ((field = (byte[])pa.get(evt)) == null)
				return 0;
			int			len = field.length;

			// A negative IMS_BYTE_ORDER gives no usable order, so the method answers 0; the value
			// 0 selects big-endian reads and any other value little-endian.
			if (c_iotools.IMS_BYTE_ORDER < 0)
				return 0;
			boolean		be = (c_iotools.IMS_BYTE_ORDER == 0);
			int			mod_state;

			// the native modifier state sits at a fixed offset
			// that depends on the register size and the data length
			switch (c_system.get_jvm_arch_register_size())
			{
			// Only these pairs are decoded: with 4-byte registers, 60 or 96 bytes read at offset
			// 48; with 8-byte registers, 96 or 192 bytes read at offset 80. Any other pair returns
			// 0.
			case 4:
				switch (len)
				{
				case 60:
				case 96:
					if (be)
						mod_state
							= c_datareader.read_uint32_be(
							field,
							48,
							len
							);
					else
						mod_state
							= c_datareader.read_uint32_le(
							field,
							48,
							len
							);
					break;

				default:
					return 0;
				}
				break;

			case 8:
				switch (len)
				{
				case 96:
				case 192:
					if (be)
						mod_state
							= c_datareader.read_uint32_be(
							field,
							80,
							len
							);
					else
						mod_state
							= c_datareader.read_uint32_le(
							field,
							80,
							len
							);
					break;

				default:
					return 0;
				}
				break;

			default:
				return 0;
			}
			int		mods = 0;

			// A zero mask leaves both the state bit and its marker clear.
			if (im_capslock_mask != 0)
			{
				if ((mod_state & im_capslock_mask) != 0)
					mods |= 2;
				mods |= 0x20000;
			}
			if (im_numlock_mask != 0)
			{
				if ((mod_state & im_numlock_mask) != 0)
					mods |= 1;
				mods |= 0x10000;
			}

			return mods;
		}
		catch (Exception ign)
		{
			// Reflection and read failures map to 0, the same as every other case that cannot be
			// decoded.
			return 0;
		}
	}

	/**
	 * Copies the component's current traversal keys of that type into a new set, adds the
	 * keystroke and installs the copy, because getFocusTraversalKeys returns an unmodifiable set.
	 * If the key is already present, the component is not touched. Always returns true.
	 */
	@Override
	public boolean			register_focus_traversal_key(
						JComponent		comp,
						int			key_type,
						KeyStroke		vand
						)
	{
		Set<? extends AWTKeyStroke>	keys;

		if (!(
			keys = comp.getFocusTraversalKeys(key_type)
			).contains(vand))
		{
			HashSet<AWTKeyStroke>		hset;

			(hset = new HashSet<AWTKeyStroke>(keys)).add(vand);
			comp.setFocusTraversalKeys(key_type, hset);
		}
		return true;
	}

}

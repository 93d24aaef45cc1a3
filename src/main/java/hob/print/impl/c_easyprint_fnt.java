package hob.print.impl;

import hob.cuc.c_dimension;

/**
 * Holds a parsed font header and per-character bitmaps indexed by character code. The arrays hold
 * 256 slots once SetFontCharacteristics has run.
 */
class c_easyprint_fnt {
	public int ID; // used to identify fonts on overlays
	public boolean Permanent = false; // always false

	// parts of a font header (as expected)
	public byte NumOfChars;
	public byte Orientation;
	public boolean bSpacing;
	public int nSymSet;
	public char cSymSet;
	public float fPitch;
	public float fHeight;
	public byte byStyle;
	public byte byStrokeWgt;
	public int nTypeFace;
	public byte UnderlineDistance;
	public int nXResolution;
	public int nYResolution;

	// data for em characters in a font (raw data)
	public byte[][] CharData;

	// char sizes
	public c_dimension[] CharSize;

	// real offsets
	public c_dimension[] CharOffset;

	// char spacing for each char
	public int[] CharDeltaX;

	// data processing (for interleave/run-length)
	public int Charclass,cwhatnext,crepeat,cdstoff,clineend;

	/**
	 * Constructor of class
	 */
	public c_easyprint_fnt(int ID) {
		this.ID = ID;
	}

	/*
	 * Note: Assumes source is good
	 */
	public c_easyprint_fnt(int ID, c_easyprint_fnt source) {
		// Deep copy of the bitmaps. Any exception is only printed, which leaves the copy partly
		// filled.
		try {
			this.ID = ID;

			int i;
			NumOfChars = source.NumOfChars;
			Orientation = source.Orientation;
			bSpacing = source.bSpacing;
			nSymSet = source.nSymSet;
			cSymSet = source.cSymSet;
			fPitch = source.fPitch;
			fHeight = source.fHeight;
			byStyle = source.byStyle;
			byStrokeWgt = source.byStrokeWgt;
			nTypeFace = source.nTypeFace;
			UnderlineDistance = source.UnderlineDistance;
			nXResolution = source.nXResolution;
			nYResolution = source.nYResolution;

			i = source.CharData.length;

			CharData = new byte[i][];
			CharSize = new c_dimension[i];
			CharOffset = new c_dimension[i];
			CharDeltaX = new int[i];

			while (--i >= 0) {
				// An empty source slot stays null here, with CharDeltaX 0.
				if (source.CharData[i] == null) continue;

				CharData[i] = new byte[source.CharData[i].length];
				System.arraycopy(source.CharData[i], 0, CharData[i], 0, CharData[i].length);
				CharSize[i] = new c_dimension(source.CharSize[i]);
				CharOffset[i] = new c_dimension(source.CharOffset[i]);
				CharDeltaX[i] = source.CharDeltaX[i];
			}
		} catch (Exception e) {
			System.out.println(e + " occurred in Font cloning");
		}
	}

	/*
	 * extracts font header info and puts it into the object's properties
	 */
	public int SetFontCharacteristics(byte[] bySource, int offset1, int length1) {
		// Offsets are relative to offset1; length1 is not used. An unknown format byte only prints
		// a warning and parsing continues. Returns -1 if any exception occurs, such as a short
		// array.
		try {
			// ensure the format is supported
			if (bySource[offset1 + 2] != 0x00 && bySource[offset1 + 2] != 0x14) {

				System.out.println("Warning: Font Header Format not supported.");
			}

			NumOfChars = bySource[offset1 + 3];

			Orientation = bySource[offset1 + 12];

			bSpacing = bySource[offset1 + 13] != 0x00;

			// The upper 11 bits of the big-endian pair go to nSymSet, and the low 5 bits plus 0x40
			// go to cSymSet. For example, bytes 0x00,0x55 give nSymSet 2 and cSymSet 'U'.
			nSymSet = ((int) (bySource[offset1 + 14] & 0x00FF) << 8 | (int) (bySource[offset1 + 15] & 0x00FF)) >>> 5;
			cSymSet = (char) ((bySource[offset1 + 15] & 0x001f) + 0x40);
			// make planar variable into a char
			// Pitch...
			if (bySource[offset1 + 2] == 0x14) {
				// Only format 0x14 carries a resolution; other formats assume 300.
				nXResolution = ((int) (bySource[offset1 + 64] & 0x00FF) << 8) + (int) (bySource[offset1 + 65] & 0x00FF);
				nYResolution = ((int) (bySource[offset1 + 66] & 0x00FF) << 8) + (int) (bySource[offset1 + 67] & 0x00FF);
			} else {
				nXResolution = 300;
				nYResolution = 300;
			}
			float horizontal_res_fraction = ((int) (bySource[offset1 + 40] & 0xFF)) / 256.0F;
			float horiontal_res = ((int) (bySource[offset1 + 16] & 0x00FF) << 8) + (int) (bySource[offset1 + 17] & 0x00FF);
			// Pitch example: nXResolution 300 and a pitch value of 120 with fraction 0 give
			// 4*300/120 = 10.
			fPitch = 4 * nXResolution / (horiontal_res + horizontal_res_fraction);
			// here we compute the height IN POINTS
			float vertical_res_fraction = ((int) (bySource[offset1 + 41] & 0xFF)) / 256.0F;
			float vertical_res = ((int) (bySource[offset1 + 18] & 0x00FF) << 8) + (int) (bySource[offset1 + 19] & 0x00FF);
			// Height in points: value 200 at 300 dpi gives 200/1200*72 = 12.
			fHeight = (vertical_res + vertical_res_fraction) / (4 * nYResolution) * 72;

			byStyle = (byte) (bySource[offset1 + 23] & 0x03);
			byStrokeWgt = bySource[offset1 + 24];
			// Unlike the other fields, the low byte comes first here.
			nTypeFace = ((bySource[offset1 + 26] & 0xff) << 8) + (bySource[offset1 + 25] & 0xff);
			UnderlineDistance = bySource[offset1 + 30];

			// Allocated only on the first header, so parsing another header keeps the characters
			// already added.
			if (CharData == null) {
				CharData = new byte[256][];
				CharSize = new c_dimension[256];
				CharOffset = new c_dimension[256];
				CharDeltaX = new int[256];
			}
		} catch (Exception e) {
			System.out.println(e + " occured in Font processing");
			return (-1);
		}
		return (0); // all is well
	}

	/*
	 * decompresses the image data for a character (according to its parameters)
	 */
	public int AddCharacter(int index, byte[] bySource, int offset1, int length1) {
		// Decodes one block into slot index. A zero at offset1+1 marks a first block with a
		// 16-byte descriptor. Any other value marks a continuation with a 2-byte header that
		// resumes from the saved c* state. Returns 0, or -1 for an unknown class or an exception.
		// Continuations use the Charclass of the latest first block.
		int repeat = 0;
		int whatnext = 0;
		int dstoff = 0;
		int i = 0;
		int x = 0;
		try {
			// end of the source data
			length1 += offset1;
			if (bySource[offset1 + 1] == 0x00) {
				// first block of a character: the descriptor precedes the data
				Charclass = bySource[offset1 + 3];

				// Offsets keep the sign of their high byte; sizes are unsigned.
				CharOffset[index] = new c_dimension((bySource[offset1 + 6] << 8) | (bySource[offset1 + 7] & 0xff), (bySource[offset1 + 8] << 8)
						| (bySource[offset1 + 9] & 0xff));

				CharSize[index] = new c_dimension((int) (bySource[offset1 + 10] & 0xFF) << 8 | (int) (bySource[offset1 + 11] & 0xFF),
						(int) (bySource[offset1 + 12] & 0xFF) << 8 | (int) (bySource[offset1 + 13] & 0xFF));
				i = CharSize[index].width;
				// The stored delta is divided by 4; for example 0x00,0x50 gives 80/4 = 20.
				CharDeltaX[index] = ((bySource[offset1 + 14] << 8) | (bySource[offset1 + 15] & 0xff)) / 4;

				// Rows are padded to whole bytes. Width 10 and height 20 give 2*20 = 40 bytes.
				CharData[index] = new byte[((CharSize[index].width + 0x07) >>> 3) * CharSize[index].height];
				offset1 += 16;

			} else {
				// continuation block: resume with the saved decoding state
				i = clineend;
				repeat = crepeat;
				whatnext = cwhatnext;
				dstoff = cdstoff;
				offset1 += 2;
			}
			int rc = 0;
			// now watch the cases
			switch (Charclass) {
			case 0x01:
				// class 1, for uncompressed data, simply copy data to local font memory

				System.arraycopy(bySource, offset1, CharData[index], dstoff, length1 - offset1);
				dstoff += (length1 - offset1);
				cdstoff = dstoff;

				break;
			case 0x02:
				// class2, for local run-length and interleaved data
				byte[] chardata = CharData[index];

				// State 0 reads a repeat count, state 1 reads a skip of clear pixels, and state 2
				// reads a run of set pixels. A block may end in any state, and the next block
				// resumes there.
				for (; offset1 < length1;) {
					// State machine
					switch (whatnext) {
					case 0:
						// pick up the repeat count

						repeat = (int) (bySource[offset1++] & 0xff);

						// If the repeat count is zero, it should have been an
						// ENDLINE

						// token. But handle it anyway, by resetting the LineEnd.
						i = dstoff + CharSize[index].width;

						if (offset1 >= length1) {
							// if the source data has ended, we must stop here.
							whatnext = 1;
							break;
						}
						// fall through
					case 1:
						// get the destoff of the next string of pixels to be copied

						dstoff += (int) (bySource[offset1++] & 0xff);
						whatnext = 2; // set next state to "pick up length of copy"
						// If the skip already reached the line end, no run byte follows and the
						// line is finished at once.
						if (dstoff < i && offset1 >= length1) {
							// the run length comes with the next chunk of data
							break;
						}
						// fall through
					case 2:
						// we're here the first time, or after re-entry in case 1 if above
						// condition is not met

						if (dstoff < i) // if the line is already filled, there is
						// nothing left to do!
						{
							x = (int) (bySource[offset1++] & 0xff);
							while (--x >= 0) {
								// Pixels fill each byte from the most significant bit. dstoff 10
								// sets byte 1 with mask 0x20.
								chardata[dstoff >>> 3] |= 0x80 >>> (dstoff & 0x07);
								dstoff++;
							}
						}
						// Copies the finished row repeat more times. Width 10 gives k 2; after the
						// first row j is 2, and repeat 3 fills bytes 2 to 7, leaving j 8 and
						// dstoff 64.
						if (dstoff >= i) {
							// if the line was filled, check whether repeats remain
							int k = ((CharSize[index].width + 7) >>> 3);
							// num bytes in a line now
							int j = (dstoff + 7) >>> 3;
							// num bytes before the next line
							while (--repeat >= 0) {
								System.arraycopy(chardata, j - k, chardata, j, k);
								j += k;
							}
							dstoff = j << 3;
							whatnext = 0;
						} else {
							// otherwise, set next state to "get next destoff"
							whatnext = 1;
						}
					}
				}
				// save the state for a following continuation block
				cdstoff = dstoff;
				crepeat = repeat;
				cwhatnext = whatnext;
				clineend = i;

				break;

			default: // class other than these; no data
				rc = -1; // indicates less than success
				break;
			}
			return (rc);
		} catch (Exception e) {
			System.out.println(e + " occured in Character processing ");
			e.printStackTrace();
			return (-1);
		}

	}

	/*
	 * frees memory where character positions are stored
	 */
	public int RemoveCharacter(int index) {
		// If CharData exists, an index outside its length throws ArrayIndexOutOfBoundsException.
		// The result is always 0.
		if ((CharData != null) && (CharData[index] != null)) {
			CharData[index] = null;
			CharSize[index] = null;
			CharOffset[index] = null;
			CharDeltaX[index] = 0;
		}
		return (0); // always ok
	}
}

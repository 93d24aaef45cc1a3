/*
 * Static helpers that keep no state of their own between calls: bit tests, searching and editing
 * arrays and lists, splitting, joining and quoting delimited strings, number parsing and
 * formatting, hex and base64 conversion, hex dumps, and parsing and printing MAC, IPv4, IPv6 and
 * GUID values. The string codecs come in matched pairs: quote and split_string use a doubled quote
 * character, quote2 and decode_array_from_string use nested brackets plus an escape character, and
 * create_table_column_sizes writes what parse_table_column_sizes reads. Case mapping, whitespace
 * tests, number formatting and stack traces go to c_datahelper_sys, byte-level encoding to
 * c_datawriter and c_datareader, and base64 to CHM. The only static fields are two constant
 * arrays, so no call order matters.
 */
package hob.cuc;

import hob.tools.CHM;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class c_datahelper
{ 

		/**
		 * Shared zero-length array, usable wherever an empty result is needed without allocating a
		 * new one.
		 */
		public static final String[] STRR_EMPTY=new String[0];

		/**
		 * Returns the index of the lowest set bit by shifting right until bit 0 is set. 0 has no
		 * set bit and gives -1; the early return is needed because the loop would otherwise never
		 * end. Example: 12 (binary 1100) gives 2.
		 */
		public static int find_first_set_bit(int nBitset) {
				int nPos=0;
				if (nBitset==0) return -1;
				while ((nBitset&1)==0) { nPos++; nBitset>>>=1; }
				return nPos;
		}

		/**
		 * Returns the index of the highest set bit by counting shifts until the value is zero; 0
		 * gives -1. The unsigned shift lets negative values finish after 32 steps, so any negative
		 * input gives 31. Example: 12 gives 3.
		 */
		public static int find_last_set_bit(int nCurrentBit) {
				int nPos=-1;
				while (nCurrentBit!=0) { nPos++; nCurrentBit>>>=1; }
				return nPos;
		}

		/**
		 * Returns the index of the lowest clear bit. Example: 7 (binary 0111) gives 3; -1, with
		 * all bits set, runs through 32 unsigned shifts to zero and gives 32.
		 */
		public static int find_first_unset_bit(int nCurrentBit) {
				int nPos=0;
				while ((nCurrentBit&1)!=0) { nPos++; nCurrentBit>>>=1; }
				return nPos;
		}

		/**
		 * nBit is a mask, not a position, so several bits can be set or cleared at once; for
		 * example bitset_change(0x0F, 0x05, false) gives 0x0A.
		 */
		public static int bitset_change(int nBitset, int nBit, boolean bOn) {
				if (bOn) return (nBitset | nBit);
				else return (nBitset & (~nBit));
		}

		/**
		 * Euclid's algorithm by repeated remainder; b must not be 0 because the first step
		 * computes a%b. Example: gcd(12,18): r=12 leaves a=18,b=12; r=6 leaves a=12,b=6; r=0
		 * leaves a=6, which is returned.
		 */
		public static int gcd(int a,int b) {
				int r;
				do { r=a%b; a=b; b=r; } while (r>0);
				return a;
		}

		/**
		 * Rounds to the nearest multiple of fBasis. Example: round_float(2.37f, 0.5f): 2.37/0.5 =
		 * 4.74 rounds to 5, giving 2.5.
		 */
		public static float round_float(float fValue, float fBasis) {
				int nFraction=Math.round(fValue/fBasis);
				return nFraction * fBasis; 
		}

		/**
		 * Counts the positions of str whose character appears anywhere in charset; a character
		 * that repeats in str is counted each time. Example: count_characters("a,b;c", ",;") gives
		 * 2.
		 */
		public static int count_characters(String str, String charset) {
				int i,len,count;
				len=str.length();
				count=0;
				for (i=0; i<len; i++) if (charset.indexOf(str.charAt(i))>=0) count++;
				return count;
		}

		/**
		 * Clamps nValue into [nLow, nHigh]. The low bound is tested first, so if nLow exceeds
		 * nHigh the result is nLow for values up to nLow and nHigh above it.
		 */
		public static int range(int nValue,int nLow,int nHigh) {
				if (nValue<=nLow) return nLow;
				else if (nValue>=nHigh) return nHigh;
				else return nValue;
		}

		/**
		 * The product is formed in 64 bits, so num1*num2 may exceed the int range as long as the
		 * quotient fits; for example 100000*100000/1000 gives 10000000, where an int product would
		 * have wrapped. A zero denom throws ArithmeticException, and a quotient beyond int range
		 * is truncated by the cast.
		 */
		public static int mul_div(int num1, int num2, int denom) {
				long val = ((long)num1 * (long)num2)/(long)denom;
				return (int)val;
		}
		
		/**
		 * Rethrows unchecked throwables (RuntimeException and Error) unchanged and returns
		 * normally for checked exceptions, leaving those to the caller.
		 */
		public static void m_rethrow_low_level(Throwable e) {

			if (e instanceof RuntimeException) throw (RuntimeException)e;
			if (e instanceof Error) throw (Error)e;
		}

		/**
		 * Never returns normally: unchecked throwables pass through m_rethrow_low_level, and
		 * anything else is wrapped in a dsd_hob_error built from its message alone.
		 */
		public static void default_rethrow(Throwable e) {

			m_rethrow_low_level(e);
			throw new dsd_hob_error(e.getMessage());
		}

		/**
		 * Rethrows only ThreadDeath and otherwise returns, so a catch-all handler can call it
		 * first to let thread termination propagate.
		 */
		public static void rethrow_system_critical(Throwable e) {

			if (e instanceof ThreadDeath) throw (ThreadDeath)e;
		}

		public static String stack_trace_to_string(Throwable e) {

			return c_datahelper_sys.stack_trace_to_string(e);
		}

		/**
		 * Searches the whole array and returns -1 when nothing matches.
		 */
		public static int find_element(Object[] refElementArray, Object refElement) {
			return find_element(refElementArray, 0, refElementArray.length, refElement, -1);
		}
		
		public static int find_element(Object[] refElementArray, Object refElement, int nNotFound) {
			return find_element(refElementArray, 0, refElementArray.length, refElement, nNotFound);
		}

		/**
		 * Linear search over [offs, offs+length) using equal(Object,Object), so a null refElement
		 * matches the first null slot. Returns the absolute index, or nNotFound.
		 */
		public static int find_element(Object[] refElementArray, int offs, int length, Object refElement, int nNotFound) {
				int nPos,nEndPos;
				nEndPos=offs+length;
				for (nPos=offs; nPos<nEndPos; nPos++) {
						Object refElement2=refElementArray[nPos];
						if (equal(refElement, refElement2)) return nPos; }
				return nNotFound;
		}

		/**
		 * Tries each candidate of refvElementArray in turn and returns the index, in
		 * refElementArray, of the first candidate that occurs there at all. Candidate order
		 * decides, not position: searching [x,y] for candidates [y,x] gives 1, the index of y.
		 */
		public static int find_elements(Object[] refElementArray, int offs, int length, Object[] refvElementArray, int vOffs, int vLength, int nNotFound) {
			int nPos,nEndPos;
			nEndPos=vOffs+vLength;
			for (nPos=vOffs; nPos<nEndPos; nPos++) {
					int idx=find_element(refElementArray, offs, length, refvElementArray[nPos],-1);
					if (idx>=0) return idx; }
			return nNotFound;
	}
	
		public static int find_elements(Object[] refElementArray, Object[] refvElementArray) {
				return find_elements(refElementArray,0,refElementArray.length, refvElementArray,0,refvElementArray.length,-1);
			}

		/**
		 * The primitive variants compare with == and, like the object version, return an absolute
		 * index or nNotFound.
		 */
		public static int find_element(byte[] vArray, int nOffset, int nLength, byte vElement, int nNotFound) {
				int nPos,nEndPos;
				nEndPos=nOffset+nLength;
				for (nPos=nOffset; nPos<nEndPos; nPos++)
						if (vElement==vArray[nPos]) return nPos;
				return nNotFound;
		}

		public static int find_element(char[] vArray, char vElement) {
			return find_element(vArray,0,vArray.length,vElement,-1);
		}			

		public static int find_element(char[] vArray, int nOffset, int nLength, char vElement,int nNotFound) {
				int nPos,nEndPos;
				nEndPos=nOffset+nLength;
				for (nPos=nOffset; nPos<nEndPos; nPos++)
						if (vElement==vArray[nPos]) return nPos;
				return nNotFound;
		}

		public static int find_element(int[] vArray, int vElement) {
			return find_element(vArray,0,vArray.length,vElement,-1);
		}			

		public static int find_element(int[] vArray, int nOffset, int nLength, int vElement, int nNotFound) {
				int nPos,nEndPos;
				nEndPos=nOffset+nLength;
				for (nPos=nOffset; nPos<nEndPos; nPos++) 
						if (vElement==vArray[nPos]) return nPos;
				return nNotFound;
		}

		public static int find_element(short[] vArray, int nOffset, int nLength, short vElement, int nNotFound) {
				int nPos,nEndPos;
				nEndPos=nOffset+nLength;
				for (nPos=nOffset; nPos<nEndPos; nPos++) 
						if (vElement==vArray[nPos]) return nPos;
				return nNotFound;
		}
	
		/**
		 * The list must not be empty; on an empty list get(-1) throws IndexOutOfBoundsException.
		 */
		public static <T> T last_element(ArrayList<T> vList) {
				return vList.get(vList.size()-1);
		}

		public static <T> T remove_last_element(ArrayList<T> vList) {
				return vList.remove(vList.size()-1);
		}

		/**
		 * Removes in constant time by moving the last element into the hole, so list order is not
		 * kept. Example: [a,b,c,d] with nIdx 1 returns b and leaves [a,d,c]. When nIdx is the last
		 * index a plain remove is used, because after removing the last element the set call would
		 * target a slot that no longer exists.
		 */
		public static <T> T remove_element_without_shift(ArrayList<T> vList, int nIdx)  {
				if (nIdx>=vList.size()-1) return vList.remove(nIdx);
				T ret=vList.get(nIdx);
				vList.set(nIdx,remove_last_element(vList));
				return ret;
		}

		public static int intersection(Object[] vArr1, Object[] vArr2, Object[] vRet) {
				return intersection(vArr1,vArr2,vRet,vRet.length);
			}
		
		/**
		 * Copies each element of vArr1 that also occurs in vArr2 into vRet in vArr1's order and
		 * returns how many were written. Duplicates in vArr1 are copied each time, and the scan
		 * stops once nMaxRet results are stored, so vRet needs room for nMaxRet entries.
		 */
		public static int intersection(Object[] vArr1, Object[] vArr2,Object[] vRet,int nMaxRet) {
				if (nMaxRet<=0) return 0;
				int nRet=0;
				for (Object curObj: vArr1) {
						if (find_element(vArr2,curObj)>=0) {
								vRet[nRet++]=curObj;
								if (nRet==nMaxRet) return nRet; } }
				return nRet;
		}

		/**
		 * Deletes the first match inside [nOffset, nOffset+nLength) by shifting the tail left one
		 * slot and clearing the freed last slot of the range; returns the old position or -1.
		 * Example: range [x,y,z] at offset 0, removing y: tail length 0+3-1-1 = 1, z moves to
		 * index 1 and index 2 becomes null.
		 */
		public static int remove_element(Object[] refContainer, int nOffset, int nLength, Object refElement) {
				int nPos=find_element(refContainer, nOffset, nLength, refElement,-1);
				if (nPos<0) return -1;
				int nTailLen=nOffset+nLength-1-nPos;
				if (nTailLen>0) System.arraycopy(refContainer,nPos+1,refContainer,nPos,nTailLen);
				refContainer[nOffset+nLength-1]=null;
				return nPos;
		}

		/**
		 * Treats the array as pairs [k0,v0,k1,v1,...]; this searches only the keys at even indexes
		 * and returns the key's index.
		 */
		public static int find_even(String[] arrPairs, String searchValue) {
				int i;
				for(i=0;i<arrPairs.length;i+=2) 
						if(arrPairs[i].equals(searchValue)) 
								return i;
				return -1;
		}

		/**
		 * Searches only the values at odd indexes of the pair array.
		 */
		public static int find_odd(String[] arrPairs, String searchValue) {
				int i;
				for(i=1;i<arrPairs.length;i+=2) 
						if(arrPairs[i].equals(searchValue)) 
								return i;
				return -1;
		}

		/**
		 * Maps a key to the value that follows it, or returns null if the key is absent.
		 */
		public static String map_even2odd(String[] arrPairs, String ref) {
				int nPos=find_even(arrPairs,ref);
				if (nPos<0) return null;
				return arrPairs[nPos+1];
		}

		/**
		 * Reverse lookup: returns the key in front of the first pair whose value equals ref, or
		 * null.
		 */
		public static String map_odd2even(String[] arrPairs, String ref) {
				int i;
				for(i=0;i<arrPairs.length;i+=2) 
						if(arrPairs[i+1].equals(ref)) 
								return arrPairs[i];
				return null;
		}

		/**
		 * Returns the field with zero-based index component_no when str is split at seperator,
		 * keeping empty fields; null if there are fewer fields. Example: cut("a,b,c", ',', 1): the
		 * separator at 1 drops curidx to 0, the one at 3 drops it to -1, giving substring(2,3) =
		 * "b"; component 3 gives null.
		 */
		public static String cut(String str, char seperator, int component_no) {
				int idx,curpos,curidx;
				curpos=0;
				curidx=component_no;
				for (;;) {
						idx=str.indexOf(seperator,curpos);
						curidx--;
						if (idx==-1) {
								if (curidx<0) return str.substring(curpos);
								else return null; }
						if (curidx<0) return str.substring(curpos,idx);
						curpos=idx+1; }
		}

		/**
		 * Like cut but counts fields from the end, so component 0 is the last field. Example:
		 * cut_last("a,b,c", ',', 0) finds the comma at 3 and returns "c"; component 2 reaches idx
		 * -1 with curidx negative and returns substring(0,1) = "a"; component 3 returns null.
		 */
		public static String cut_last(String str, char seperator, int component_no) {
				int idx,curpos,curidx;
				curpos=str.length();
				curidx=component_no;
				for (;;) {
						idx=str.lastIndexOf(seperator,curpos-1);
						if (--curidx<0) return str.substring(idx+1,curpos);
						if (idx==-1) return null;
						curpos=idx; }
		}

		/**
		 * Replaces each non-overlapping occurrence of source, scanning left to right, with sink. A
		 * one-character source and sink go straight to String.replace(char,char); on the longer
		 * path str itself is returned when source does not occur.
		 */
		public static String replace(String str,String source, String sink) {
				int sl,pos,idx,old_pos;
				sl=source.length();
				if ((sl==1) && (sink.length()==1)) return str.replace(source.charAt(0),sink.charAt(0));
				idx=str.indexOf(source);
				if (idx<0) return str;
				StringBuffer s=new StringBuffer(str.length());
				pos=0;
				do {
						old_pos=pos;
						pos=idx;
						// Copies the text between the end of the previous match and this match, if
						// any, before the replacement.
						if (pos>old_pos) s.append(str.substring(old_pos,pos));
						s.append(sink);
						pos+=sl;
				} while ((idx=str.indexOf(source,pos))>=0);
				if (pos<str.length()) s.append(str.substring(pos));
				return s.toString();
		}

		public static String printf(String format, String arg1) { return printf(format,new String[]{arg1}); }

		public static String printf(String format, String arg1, String arg2) { return printf(format,new String[]{arg1,arg2}); }

		public static String printf(String format, String arg1, String arg2, String arg3) { return printf(format,new String[]{arg1,arg2,arg3}); }

		/**
		 * Fills numbered placeholders of the form %n; with args[n-1], counting from 1. Example:
		 * printf("%1; of %2;", {"3","5"}) gives "3 of 5". Null entries of args are replaced by
		 * "null" in the caller's array itself.
		 */
		public static String printf(String format,String[] args) {
				int max_arg,siz,pos,i,l;
				max_arg=args.length;
				siz=format.length();
				// The first pass sizes the buffer as the format length plus all argument lengths.
				for (i=0; i<max_arg; i++) {
						if (args[i]==null) args[i]="null";
						siz+=args[i].length(); }
				StringBuffer s=new StringBuffer(siz);
				i=0;
				// siz now marks the last index of format: a '%' there cannot start a placeholder,
				// so the scan stops and the rest is copied literally.
				siz=format.length()-1;
				for (;;) {
						pos=format.indexOf('%',i);
						if ((pos==-1) || (pos>=siz)) break;
						// A doubled "%%" is copied unchanged, both characters, and the scan
						// resumes after it so the second '%' is not read as the start of a
						// placeholder.
						if (format.charAt(pos+1)=='%') {
								s.append(format.substring(i,pos+2));
								i=pos+2; }
						else {
								l=format.indexOf(';',pos+1);
								// Without a closing ';' the remainder, including this '%', is
								// appended literally after the loop.
								if (l==-1) break;
								s.append(format.substring(i,pos));
								try {
										pos=Integer.parseInt(format.substring(pos+1,l))-1;
										// Numbers outside 1..args.length drop the placeholder,
										// leaving nothing in its place.
										if ((pos>=0) && (pos<max_arg)) s.append(args[pos]);
								} catch (NumberFormatException e) {
										// non-numeric placeholders are dropped
								}
								i=l+1; } }
				s.append(format.substring(i));
				return s.toString();
		}

		/**
		 * Counts the digits of |nNum| in base nBasis by repeated division. Example: 255 in base 16
		 * gives 2, and 0 gives 1.
		 */
		public static int get_num_digits(int nNum, int nBasis) {   // at least 1 digit
				int nDigits=1;
				if (nNum<0) nNum=-nNum;
				while (nNum>=nBasis) { nNum/=nBasis; nDigits++; }
				return nDigits;
		}

		/**
		 * Returns a value in [0, nNum); the clamp covers a product that rounds up to nNum.
		 * Non-positive nNum gives 0.
		 */
		public static int get_random_number(int nNum) { 
				if (nNum<=0) return 0;
				int nRet=(int)(Math.random()*nNum); 
				if (nRet==nNum) nRet=nNum-1;
				return nRet; 
		}

		/**
		 * Ignores its argument and always returns false.
		 */
		public static boolean always_false(int NYD) { return false; }

		/**
		 * Turns null into the empty string; any other value is returned as is.
		 */
		public static String valid_string(String test) {
				if (test==null) return "";
				else return test;
		}

		/**
		 * The reverse mapping: empty and null both give null.
		 */
		public static String not_empty(String test) {
				if ((test==null) || (test.length()==0))
						return null;
				else
						return test;
		}

		/**
		 * Unit names for successive factors of 1024, indexed by how many times the value was
		 * divided.
		 */
		private final static String[] STRR_EXT_BYTES=new String[]{ "B","KB","MB","GB","TB","PB","EB" };

		/**
		 * Formats a byte count with about nDigits significant digits and a unit from B to EB.
		 */
		public static String get_rounded_bytes(long nVal, int nDigits) {
				return get_rounded(nVal,nDigits,1024,STRR_EXT_BYTES,STRR_EXT_BYTES.length-1);
		}

		/**
		 * Divides by nBasis while the magnitude is strictly above it and another unit exists, so
		 * exactly 1024 bytes stays "1024 B"; an undivided value prints as a plain integer.
		 * Otherwise the integer part's digit count is taken from nDigits to get the fractional
		 * digits. Example: 1536 bytes, nDigits 3: fVal 1.5, unit index 1, two fractional digits,
		 * nMul 100, nRepr2 = (int)1.505 = 1 equals nRepr, so format_number(1.5, 2) plus " KB".
		 */
		public static String get_rounded(long nVal, int nDigits, int nBasis, String[] strrUnits, int nMaxPos) {
				int nPos=0;
				double fVal=nVal;
				while ((Math.abs(fVal)>nBasis) && (nPos<nMaxPos)) {
						fVal/=(double)nBasis;
						nPos++; }
				if (nPos==0) return nVal+" "+strrUnits[nPos];
				int nRepr=(int)fVal;
				nDigits-=get_num_digits(nRepr,10);
				int i,nMul=1;
				i=nDigits;
				while (--i>=0) nMul*=10;
				if (fVal<0.0) nMul=-nMul;
				// Half of the last shown digit tells whether rounding adds an integer digit; the
				// rounding itself is left to format_number. nMul carries the sign.
				int nRepr2=(int)(fVal+0.5/(double)nMul);
				// If rounding added an integer digit, one fractional digit is given up. For
				// example, 9.996 with nDigits 3 rounds to 10.00 and is shown with one fractional
				// digit instead of two.
				if (nRepr!=nRepr2) nDigits=nDigits+get_num_digits(nRepr,10)-get_num_digits(nRepr2,10);
				return c_datahelper_sys.format_number(fVal,nDigits)+" "+strrUnits[nPos];
		}

		/**
		 * Picks the double quote unless the separator itself is a double quote, in which case the
		 * single quote is used, so quote and separator never coincide.
		 */
		public static char get_default_quote_for_separator(char vSep) {
				if (vSep!='"') return '"'; else return '\'';
		}

		public static String array_to_string(String[] vArray, char cSeperator) {
				return array_to_string(vArray,0,vArray.length,cSeperator);
		}
	
		public static String array_to_string(String[] vArray, int nOffset, int nLength, char cSeperator) {
			return array_to_string(vArray, nOffset, nLength,cSeperator,get_default_quote_for_separator(cSeperator));
		}			
	
		/**
		 * Joins elements with cSeperator, passing each through quote() unless cEscape is -1. The
		 * buffer estimate allows one separator and two quote characters per element. Example with
		 * ',' and the default quote: {"a","b,c"} gives a,"b,c".
		 */
		public static String array_to_string(String[] vArray, int nOffset, int nLength, char cSeperator, int cEscape) {
				int nBufLen=0;
				int nPos,nEndPos;
				nEndPos=nOffset+nLength;
				for (nPos=nOffset;nPos<nEndPos;nPos++)
						nBufLen+=(vArray[nPos].length() + 1 + 2);
				StringBuffer s=new StringBuffer(nBufLen);
				for (nPos=nOffset;nPos<nEndPos;nPos++) {
						String cur=vArray[nPos];
						if (nPos>nOffset) s.append(cSeperator);
						if (cEscape!=-1) cur=quote(cur,(char)cEscape,cSeperator);
						s.append(cur); }
				return s.toString();
		}

		public static String list_to_string(Collection<String> vArray, char cSeperator) {
			return list_to_string(vArray, cSeperator, get_default_quote_for_separator(cSeperator));
		}	
	
		/**
		 * Collection counterpart of array_to_string; both passes iterate in the collection's
		 * order.
		 */
		public static String list_to_string(Collection<String> vArray, char cSeperator, int cEscape) {
				int nBufLen=0;			
				for (String str: vArray) 
					nBufLen+=(str.length() + 1 + 2);
				StringBuffer s=new StringBuffer(nBufLen);
				int nPos=0;
				for (String str: vArray) {
						if (nPos>0) s.append(cSeperator);
						if (cEscape!=-1) str=quote(str,(char)cEscape,cSeperator);
						s.append(str); 
						nPos++; }
				return s.toString();
		}

		public static String encode_array_to_string(String[] vArray, char vSep, char vBracketOpen, char vBracketClose, char vEscape) {
				return encode_array_to_string(vArray,0,vArray.length,vSep,vBracketOpen, vBracketClose, vEscape);
		}
	
		/**
		 * Joins with vSep and passes every element through quote2, which wraps only those
		 * containing a bracket or vSep; decode_array_from_string with the same characters reads
		 * the result back.
		 */
		public static String encode_array_to_string(String[] vArray, int nOffset, int nLength, char vSep, char vBracketOpen, char vBracketClose, char vEscape) {
				int nBufLen=0;
				int nPos,nEndPos;
				nEndPos=nOffset+nLength;
				for (nPos=nOffset;nPos<nEndPos;nPos++)
						nBufLen+=(vArray[nPos].length() + 1 + 2);
				char[] vSpec={vSep};
				StringBuffer s=new StringBuffer(nBufLen);
				for (nPos=nOffset;nPos<nEndPos;nPos++) {
						String cur=vArray[nPos];
						if (nPos>nOffset) s.append(vSep);
						s.append(quote2(cur,vBracketOpen,vBracketClose,vSpec,vEscape)); }
				return s.toString();
		}

		public static String[] decode_array_from_string(String vArr, char vSep, char vBracketOpen, char vBracketClose, char vEscape) {
				ArrayList<String> vDataAsList = new ArrayList<String>();
				decode_array_from_string(vArr,vSep,vBracketOpen, vBracketClose,vEscape,vDataAsList);
				return to_string_array(vDataAsList);
		}	

		/**
		 * Splits at vSep only at bracket depth 0. The outermost bracket pair of a field is
		 * dropped, inner brackets are kept, and inside brackets the escape character makes the
		 * next character literal. Example with ',', '[', ']' and '\\': "a,[b,c],d" gives a, b,c
		 * and d. A trailing empty field is not added, so "a," gives just "a".
		 */
		public static void decode_array_from_string(String vArr, char vSep, char vBracketOpen, char vBracketClose, char vEscape, ArrayList<String> vList) {
				int l=vArr.length();
				int cnt=0;
				char a;
				StringBuffer vBuff=new StringBuffer(vArr.length());
				for (int i=0;i<l;i++) {

						a=vArr.charAt(i);

						if (a==vEscape) {
								// outside of brackets the escape character is kept literally
								if (cnt!=0) {
										i++;
										// An escape as the very last character stays in a and is
										// appended itself.
										if (i<l) a=vArr.charAt(i); } }
						else if (a==vBracketOpen) {
								cnt++;
								// Only the bracket that opens depth 1 is swallowed; deeper ones
								// are data.
								if (cnt==1) continue; }
						else if (a==vBracketClose) {
								cnt--;
								if (cnt==0) continue; }
						else if (a==vSep) { 
								if (cnt==0) {
										vList.add(vBuff.toString());						
										vBuff.setLength(0);
										cnt=0; 
										continue; } }

						vBuff.append(a); }
				if (vBuff.length()>0) vList.add(vBuff.toString());						
		}	

		/**
		 * Returns str unchanged when it has no bracket and no special character. Otherwise it
		 * wraps str in the brackets, writes each escape character twice, and puts the escape in
		 * front of brackets without a counterpart. Examples with '[', ']', escape '\\' and ','
		 * special: "a,b" gives "[a,b]", "x]y" gives "[x\]y]", and "[a]" gives "[[a]]"; each
		 * decodes back to the input.
		 */
		public static String quote2(String str, char bracketOpen, char bracketClose, char[] special, char escape) {
				int l=str.length();
				char a;
				boolean bEscape=false;
				for (int i=0;i<l;i++) {
						a=str.charAt(i);
						if ((a==bracketOpen) || (a==bracketClose)
								|| (find_element(special,a)>=0)) {
								bEscape=true; break; } }
				if (!bEscape) return str;
				StringBuffer vBuf = new StringBuffer(l<<1);
				vBuf.append(bracketOpen);
				int nSEnd=l;
				int cnt=0;
				int cntTail=0;
				for (int i=0;i<l;i++) {
						a=str.charAt(i);
						if ((a==bracketOpen) || (a==bracketClose)) {
								int cntPrev=cnt;
								if (a==bracketOpen) cnt++;
								else if (a==bracketClose) { 
										// A closing bracket with no open bracket before it can
										// never balance, so it is escaped at once.
										if (cnt==0) { vBuf.append(escape); vBuf.append(a); continue; }
										cnt--; }
								// While the end scan has not passed i, a bracket is kept only if
								// the nearest unscanned bracket found from the end is of the other
								// kind; cntTail counts the brackets seen from the end.
								if (nSEnd>i) {
										// scan from the end for the next bracket; escape unless it is the counterpart
										boolean bEscapeCur=true;
										while (nSEnd>i) {
												nSEnd--;
												char a2=str.charAt(nSEnd);
												if (a2==bracketOpen) cntTail++;
												else if (a2==bracketClose) cntTail--; 
												else continue;
												bEscapeCur=(a==a2);
												break; }
										// An escaped bracket is left out of the depth count, so
										// cnt is restored.
										if (bEscapeCur) { vBuf.append(escape); vBuf.append(a); cnt=cntPrev; continue; } }
								else {
										// Once the end scan has passed i, a bracket is kept only
										// when cntPrev+cntTail is zero, otherwise escaped with the
										// depth restored; nDiff is +1 for a closing and -1 for an
										// opening bracket.
										int nDiff=cntPrev-cnt;
										if (cntPrev+cntTail!=0) {
												vBuf.append(escape);
												cnt=cntPrev; }
										cntTail+=nDiff; } }
						else {
								if ((a==escape))
										vBuf.append(escape); }
						vBuf.append(a); }
				vBuf.append(bracketClose);
				return (vBuf.toString());
		}

		/**
		 * Wraps str in quote_ch and doubles every quote_ch inside, which split_string with the
		 * same quote character undoes; str is returned unchanged if it holds neither quote_ch nor
		 * seperator. Example: a"b with '"' becomes "a""b".
		 */
		public static String quote(String str, char quote_ch, char seperator) { // returns quoted string //
				int esc_idx;
				esc_idx=0;
				if ((esc_idx=str.indexOf(quote_ch))<0) {
						if (str.indexOf(seperator)<0) return str; }
				StringBuffer s=new StringBuffer(str.length()<<1);
				s.append(quote_ch);
				int index=0;
				while (esc_idx>=0) {
						s.append(str.substring(index,esc_idx+1));
						s.append(quote_ch);
						index=esc_idx+1;
						esc_idx=str.indexOf(quote_ch,index); }
				// index stays 0 only when no quote character occurred, that is when quoting was
				// forced by the separator alone.
				if (index!=0) s.append(str.substring(index));
				else s.append(str);
				s.append(quote_ch);
				return s.toString(); 
		}
	
		public static String quote(String str, char seperator) {
			return quote(str,get_default_quote_for_separator(seperator),seperator); 
		}
	
		/**
		 * Formats each int as 0x plus lowercase hex without padding and joins them with the
		 * default quoting; negative values show all eight digits.
		 */
		public static String array_to_hex_string(int[] vThis, int nOffset, int nLength, char cSeperator) {
			String[] strrDummy=new String[nLength];
			int nPos,nEndPos;
			nEndPos=nOffset+nLength;
			int nDummyOffs=0;
			for (nPos=nOffset;nPos<nEndPos;nPos++) {
					int nEl=vThis[nPos];
					strrDummy[nDummyOffs++]="0x"+Integer.toHexString(nEl);	}
			return array_to_string(strrDummy,0,nLength,cSeperator);
	}
	
	/**
	 * Copies nSrcLen entries starting at nSrcOffset, turning null entries into def.
	 */
	public static String[] to_string_array(List<String> refSource, int nSrcOffset, int nSrcLen, String def) {
		String[] arr=new String[nSrcLen];
		int nIdx=0,nOffs=nSrcOffset;
		while (nIdx<nSrcLen) { 
				Object sddt=refSource.get(nOffs++); 
				if (sddt!=null) arr[nIdx]=sddt.toString();
				else arr[nIdx]=def; 
				nIdx++; }
		return arr;
}
	
		public static String[] to_string_array(List<String> refSource, String def) {
			return to_string_array(refSource,0,refSource.size(),def);
}

		public static String[] split_string(String data, char seperator) {
			ArrayList<String> a=new ArrayList<String>();
			split_string(data,seperator, a);
			return to_string_array(a);
		}		

		public static String[] split_string(String data, char seperator, int quote_with) {
			ArrayList<String> a=new ArrayList<String>();
			split_string(data,seperator, quote_with, a);
			return to_string_array(a);
		}		
	
		public static String[] split_string(String data, char seperator, int quote_with, boolean bTrim) {
			ArrayList<String> a=new ArrayList<String>();
			split_string(data,seperator, quote_with, bTrim,a);
			return to_string_array(a);
		}		

		public static void split_string(String data, char seperator, List<String> elements) { split_string(data,seperator,get_default_quote_for_separator(seperator),elements); }

		public static void split_string(String data, char seperator, int EscChar, List<String> elements) { split_string(data,seperator,EscChar,false,elements); }

		/**
		 * Trims whitespace only outside the quoted part [nEscStart, nEscEnd) of an element, so
		 * spaces inside quotes survive; nEscEnd -1 means the quote was never closed and the quoted
		 * part runs to the end. Example: an element "   a   " with part [2,5) comes out as " a ".
		 */
		private static String trim_quoted(String data,int nEscStart, int nEscEnd) {
				if (nEscEnd<0) nEscEnd=data.length();
				// With no quote seen nEscStart is 0 and nEscEnd the end, so a plain trim gives the
				// same result.
				if(nEscStart==0 && nEscEnd==data.length()) return data.trim(); // catch special case
				String escaped=data.substring(nEscStart,nEscEnd);
				String start=data.substring(0,nEscStart);
				String end=data.substring(nEscEnd);
				return trim_left(start)+escaped+trim_right(end);						
		}

		/**
		 * Splits data at seperator outside quotes, with EscChar as the quote character; a doubled
		 * quote inside quotes gives one literal quote, which reverses quote(). Example with ','
		 * and '"': "a""b",c gives a"b and c. Empty fields in between are kept but a trailing one
		 * is not, so "a,,b" gives a, empty, b, and "" gives nothing. An EscChar of -1 never equals
		 * a char and turns quoting off.
		 */
		public static void split_string(String data, char seperator, int EscChar, boolean bTrim, List<String> elements) {
				int idx=0;
				int l=data.length()-1;
				int escape_cnt=0;
				StringBuffer element=new StringBuffer(data.length());
				char a;
				int nEscStart=0,nEscEnd=-1;
				while (idx<=l) {
						a=data.charAt(idx++);
						if (a==EscChar) {
								int nOldCnt=escape_cnt++;
								if (nOldCnt==0) { nEscStart=element.length(); continue; } // start counting at '"' char  //
								if ((nOldCnt&1)!=0) { nEscEnd=element.length(); continue; } } // end counting at the '"' char //
						else if (a==seperator) {
								// The separator splits only when the quote count is even, that is
								// outside quotes.
								if ((escape_cnt&1)==0)  {
										String el=element.toString();
										if (bTrim) {
												el=trim_quoted(el,nEscStart,nEscEnd);
												// The quote positions belong to one element and are
												// reset for the next.
												nEscStart=0;
												nEscEnd=-1; }
										elements.add(el);
										element.setLength(0);
										// Resetting the count lets a quote at the start of the
										// next element open quoting again.
										escape_cnt=0; 
										continue; } }
						element.append(a); }
				if (element.length()>0) {
						String el=element.toString();
						if (bTrim) el=trim_quoted(el,nEscStart,nEscEnd);
						elements.add(el); }
		}

		/**
		 * Splits each entry at its first '=', so values may contain '='; an entry without '='
		 * becomes a key with an empty value. Only the key is trimmed, the value keeps its spaces.
		 * Duplicate keys reach dest.set in array order.
		 */
		public static void parse_key_value_pairs(String[] pairs, c_mutableoptions dest, int assoptions) {
				int i;
				String line;
				int idx;
				String name,value;
				for (i=0;i<pairs.length;i++) {
						line=pairs[i];
						idx=line.indexOf('=');
						if (idx<0) { name=line; value=""; }
						else { name=line.substring(0,idx); value=line.substring(idx+1); } 
						name=name.trim();
						// 1: keys to upper case, 2: keys to lower case
						if (assoptions==1) name=to_upper(name);
						else if (assoptions==2) name=to_lower(name);
						dest.set(name,value); }
		}

		/**
		 * Escapes each character of source that occurs in data as escape0 followed by four
		 * lowercase hex digits of its char code, and doubles escape0 itself. Example: source
		 * "a/b", data "/", escape0 '%' gives "a%002fb". An escape0 that occurs in data or is a hex
		 * digit throws IllegalArgumentException. When nothing changes, source itself is returned.
		 */
		public static String replace_forbidden_characters(String source, String data, char escape0) {
				int idx=-1;
				int value0;
				if ((idx=data.indexOf(escape0))>=0) throw new IllegalArgumentException("invalid escape character");
				if ((value0=from_hex_char(escape0))!=-1) throw new IllegalArgumentException("invalid escape character");
				value0=0;
				StringBuffer newStr=null;
				int mLen=source.length();
				char cur;
				for (idx=0;idx<mLen;idx++) {
						cur=source.charAt(idx);
						if (cur==escape0) {
								// The buffer is created on the first change only, seeded with the
								// untouched prefix.
								if (newStr==null) {
										newStr=new StringBuffer(mLen<<1);
										newStr.append(source.substring(0,idx));
								}
								newStr.append(escape0);
								newStr.append(escape0);
						} else
								if ((value0=data.indexOf(cur))<0) {
										if (newStr!=null) newStr.append(cur); }
								else {
										if (newStr==null) {
												newStr=new StringBuffer(mLen<<1);
												newStr.append(source.substring(0,idx));
										}
										newStr.append(escape0);
										newStr.append(to_hex_char(cur>>12));
										newStr.append(to_hex_char(cur>>8));
										newStr.append(to_hex_char(cur>>4));
										newStr.append(to_hex_char(cur)); } }
				if (newStr==null) return source;
				else return newStr.toString();
		}

		/**
		 * Appends the array elements to the list in order.
		 */
		public static <T> void copy_to(T[] vSrc, List<T> vCopyTo) {
			copy_to(vSrc,0,vCopyTo,vSrc.length);
		}

		public static <T> void copy_to(T[] vSrc, int nPos, List<T> vCopyTo, int nLen) {
			int nCur=nPos,nMax=nPos+nLen;
			while (nCur<nMax) vCopyTo.add(vSrc[nCur++]);
		}

		public static <T> void copy_to(List<T> vSrc, int nPos, T[] vCopyTo, int nCopyToPos, int nLen) 
		{
			int nCur=nPos,nMax=nPos+nLen;
			while (nCur<nMax) vCopyTo[nCopyToPos++]=vSrc.get(nCur++);
		}
	
		/**
		 * Adds each element not yet in the list, found by equals through indexOf; an existing
		 * equal element is overwritten in place when bReplace is set, so no second copy is ever
		 * added.
		 */
		public static <T> void add_unique(List<T> vList, T[] vAdd,int nOffset,int nLen,boolean bReplace) {
				int nCur=nOffset,nMax=nOffset+nLen;
				while (nCur<nMax) {
						T vRef=vAdd[nCur++];
						int vIdx=vList.indexOf(vRef);
						if (vIdx<0) vList.add(vRef);
						else if (bReplace) vList.set(vIdx,vRef); }
		}

		/**
		 * Removes the first equal occurrence of each given element; absent ones are ignored.
		 */
		public static <T> void remove_unique(List<T> vList, T[] vAdd,int nOffset,int nLen) {
				int nCur=nOffset,nMax=nOffset+nLen;
				while (nCur<nMax) {
						T vRef=vAdd[nCur++];
						vList.remove(vRef); }
		}

		/**
		 * Sets every slot of [nOffs, nOffs+nLen) to val; the char and byte forms work the same
		 * way.
		 */
		public static void fill(int[] vObj, int nOffs, int nLen, int val) {
				int nCur=nOffs,nMax=nCur+nLen;
				while (nCur<nMax) vObj[nCur++]=val;
		}

		public static void fill(char[] vObj, int nOffs, int nLen, char val) {
				int nCur=nOffs,nMax=nCur+nLen;
				while (nCur<nMax) vObj[nCur++]=val;
		}

		public static void fill(byte[] vObj, int nOffs, int nLen, byte val) {
				int nCur=nOffs,nMax=nCur+nLen;
				while (nCur<nMax) vObj[nCur++]=val;
		}

		/**
		 * Writes the bytewise XOR of two ranges of nLen bytes to vDest; each byte is read before
		 * its result is written, so vDest may be a source at the same offset.
		 */
		public static void xor(byte[] vArr1, int nOffs1, byte[] vArr2, int nOffs2, int nLen, byte[] vDest, int nOffsDest) {
			int nCur1=nOffs1,nMax=nCur1+nLen;
			int nCur2=nOffs2;
			while (nCur1<nMax) vDest[nOffsDest++]=(byte)(vArr1[nCur1++] ^ vArr2[nCur2++]);	
		}
	
		/**
		 * Writes the bitwise complement of each byte of the range.
		 */
		public static void not(byte[] vArr1, int nOffs1, byte[] vDest, int nOffsDest, int nLen) {
			int nCur1=nOffs1,nMax=nCur1+nLen;
			while (nCur1<nMax) vDest[nOffsDest++]=(byte)(~vArr1[nCur1++]);	
		}
	
		/**
		 * Returns a new array holding vSrc1 followed by vSrc2.
		 */
		public static byte[] concat(byte[] vSrc1,byte[]vSrc2) { 
				int l1=vSrc1.length,l2=vSrc2.length;
				byte[] vDest=new byte[l1+l2];
				System.arraycopy(vSrc1,0,vDest,0,l1);	
				System.arraycopy(vSrc2,0,vDest,l1,l2);			
				return vDest;
		}

		public static byte[] concat(byte[] vSrc1,byte[]vSrc2, byte[] vSrc3) { 
				int l1=vSrc1.length,l2=vSrc2.length,l3=vSrc3.length;
				byte[] vDest=new byte[l1+l2+l3];
				System.arraycopy(vSrc1,0,vDest,0,l1);	
				System.arraycopy(vSrc2,0,vDest,l1,l2);			
				System.arraycopy(vSrc3,0,vDest,l1+l2,l3);			
				return vDest;
		}
	
		/**
		 * Joins two parts with exactly one separator: separators at the joining ends are stripped,
		 * null counts as empty, and an empty side returns the other part. Example: concat("a/",
		 * "/", "/b") gives "a/b"; concat("", "/", "b") gives "b".
		 */
		public static String concat(String vVal1,String vSep, String vVal2) {
				if (vVal1==null) vVal1="";
				if (vVal2==null) vVal2="";
				while (vVal1.endsWith(vSep)) vVal1=vVal1.substring(0,vVal1.length()-vSep.length());
				while (vVal2.startsWith(vSep)) vVal2=vVal2.substring(vSep.length());
				if (vVal1.length()==0) return vVal2;
				if (vVal2.length()==0) return vVal1;
				return vVal1+vSep+vVal2;
		}
	
		public static String concat(String vVal1,char vSep, String vVal2) { return concat(vVal1,String.valueOf(vSep),vVal2); }
	
		/**
		 * Copies vLen elements starting at vStart into a new array.
		 */
		public static int[] subarray(int[] vSrc, int vStart, int vLen) {
				int[] vNew = new int[vLen];
				System.arraycopy(vSrc, vStart, vNew, 0, vLen); 
				return vNew; 
		}

		public static byte[] subarray(byte[] vSrc, int vStart, int vLen) {
				byte[] vNew = new byte[vLen];
				System.arraycopy(vSrc, vStart, vNew, 0, vLen); 
				return vNew; 
		}

		public static String[] subarray(String[] vSrc, int vStart, int vLen)  {
				String[] vNew = new String[vLen];
				System.arraycopy(vSrc, vStart, vNew, 0, vLen); 
				return vNew; 
		}

		/**
		 * Reverses the range in place by swapping from both ends toward the middle; for example
		 * {1,2,3} becomes {3,2,1}.
		 */
		public static void swap(byte[] vItem, int nOffs, int nLen) {
				int nCur,nCur2;
				nCur2=nOffs-1+nLen;
				for (nCur=nOffs;nCur<nCur2;nCur++,nCur2--) {
						byte vTmp=vItem[nCur];
						vItem[nCur]=vItem[nCur2];
						vItem[nCur2]=vTmp; }
		}

		/**
		 * Truncates to nMax elements; an array no longer than nMax is returned itself, not copied.
		 */
		public static byte[] cut(byte[] vItem, int nMax) {
				if (vItem.length>nMax) {
						byte[] vNew=new byte[nMax];
						System.arraycopy(vItem, 0, vNew, 0, nMax); 
						return vNew; 
				} else return vItem;
		}

		public static String[] cut(String[] vItem, int nMax) {
				if (vItem.length>nMax) {
						String[] vNew=new String[nMax];
						System.arraycopy(vItem, 0, vNew, 0, nMax); 
						return vNew; 
				} else return vItem;
		}

		public static int[] cut(int[] vItem, int nMax) {
				if (vItem.length>nMax) {
						int[] vNew=new int[nMax];
						System.arraycopy(vItem, 0, vNew, 0, nMax); 
						return vNew; 
				} else return vItem;
		}

		/**
		 * String form of the same truncation.
		 */
		public static String cut(String vItem, int nMax) {
				if (vItem.length()>nMax) { 
						return vItem.substring(0,nMax); 
				} else return vItem;
		}

		/**
		 * Returns a new String with the same characters.
		 */
		public static String m_compress(String source) {
				return new String(source);
		}

		/**
		 * Returns the first index, in vData1 coordinates, where the ranges differ, or -1 if they
		 * are equal and of equal length. If the second range ends first, the index where it ran
		 * out is returned; if the first ends first, the result is nOffs1+nLen1. Example: {1,2,3}
		 * against {1,2} gives 2.
		 */
		public static int compare(byte[] vData1, int nOffs1, int nLen1, byte[] vData2, int nOffs2, int nLen2) {
				int nPos=nOffs1,nEndPos=nOffs1+nLen1;
				int nPos2=nOffs2,nEndPos2=nOffs2+nLen2;
				while (nPos<nEndPos) {
						if (nPos2>=nEndPos2) return nPos; 
						if (vData1[nPos]!=vData2[nPos2]) return nPos;
						nPos++;
						nPos2++; }
				if (nLen1!=nLen2) return nPos;
				else return -1;
		}

		/**
		 * Compares nMax elements and returns the first mismatch index counted in vData1, or -1.
		 */
		public static int compare(byte[] vData1, int nOffs1, byte[] vData2, int nOffs2,int nMax) {
				int nPos=nOffs1,nEndPos=nOffs1+nMax;
				int nPos2=nOffs2;
				while (nPos<nEndPos) {
						if (vData1[nPos]!=vData2[nPos2]) return nPos;
						nPos++;
						nPos2++; }
				return -1;
		}

		public static int compare(int[] vData1, int nOffs1, int[] vData2, int nOffs2,int nMax) {
				int nPos=nOffs1,nEndPos=nOffs1+nMax;
				int nPos2=nOffs2;
				while (nPos<nEndPos) {
						if (vData1[nPos]!=vData2[nPos2]) return nPos;
						nPos++;
						nPos2++; }
				return -1;
		}

		public static int compare(String[] vData1, int nOffs1, String[] vData2, int nOffs2,int nMax) {
				int nPos=nOffs1,nEndPos=nOffs1+nMax;
				int nPos2=nOffs2;
				while (nPos<nEndPos) {
						if (!equal(vData1[nPos],vData2[nPos2])) return nPos;
						nPos++;
						nPos2++; }
				return -1;
		}

		/**
		 * The same reference, including both null, is equal; exactly one null is not; otherwise
		 * length and every element must match.
		 */
		public static boolean equal(byte[] vData1, byte[] vData2) {
			if (vData1==vData2) return true;
			if ((vData1==null) || (vData2==null)) return false;
			return (vData1.length==vData2.length && compare(vData1,0, vData2,0,vData1.length)==-1);
		}

		public static boolean equal(int[] vData1, int[] vData2) {
			if (vData1==vData2) return true;
			if ((vData1==null) || (vData2==null)) return false;
			return (vData1.length==vData2.length && compare(vData1,0, vData2,0,vData1.length)==-1);
		}

		public static boolean equal(String[] vData1, String[] vData2) {
			if (vData1==vData2) return true;
			if ((vData1==null) || (vData2==null)) return false;
			return (vData1.length==vData2.length && compare(vData1,0, vData2,0,vData1.length)==-1);
		}
	
		/**
		 * Null-safe equality in which two nulls are equal.
		 */
		public static boolean equal(String vData1, String vData2) {
			if (vData1!=null) return vData1.equals(vData2);
			else return (vData2==null);
	}
	
		public static boolean equal(Object vData1, Object vData2) {
			if (vData1!=null) return vData1.equals(vData2);
			else return (vData2==null);
	}

		/**
		 * Identity comparison that ignores equals().
		 */
		public static boolean equal_ref(Object vData1, Object vData2) {
			return (vData1==vData2);
	}

	/** Empty and null strings sort after non-empty strings. */
	public static int compare_strings(String a, String b,boolean bIgnoreCase) {
			// not_empty maps "" to null, so empty and null strings compare equal to each other.
			// Example: compare_strings("", "b", false) gives +1.
			a=not_empty(a);
			b=not_empty(b);
			if (a==null) {
				// either both null or a==null
				if (b==null) return 0;
				else return +1; }
			else if (b==null) {
				// a!=null && b==null
				return -1; }
			
			// regular case
			if (bIgnoreCase) return a.compareToIgnoreCase(b);
			else return a.compareTo(b);
	}
	
		/**
		 * Sorts [nOffs, nEnd). Returns true if anything moved, and stops after a pass without swaps.
		 */
		public static <T> boolean bubble_sort(T[] vArr,int nOffs, int nEnd, Comparator<T> vSortRule) {
				// Each pass carries the largest remaining element to nEndPos, so the next pass
				// stops one slot earlier; only strictly greater pairs swap, so equal elements keep
				// their order.
				int nLastPos=nEnd-1;
				int nEndPos=nLastPos,nCur,nCur2;
				T a,b;
				boolean bMod=false;
				for (nCur2=nOffs;nCur2<=nLastPos;nCur2++) {
						boolean bRet=false;
					for (nCur=nOffs;nCur<nEndPos;nCur++) {
						a=vArr[nCur];
						b=vArr[nCur+1];
						if (vSortRule.compare(a,b)>0) {
							bRet=true;
							bMod=true;
							vArr[nCur]=b;
							vArr[nCur+1]=a; } } 
						if (!bRet) break;
						nEndPos--; }
				return bMod;
		}
	
	/** upper part = nUpper, lower part = nLower */
		public static long make_long(int nLower,int nUpper) {
			// The lower half is masked to 32 bits so a negative nLower does not sign-extend into
			// the upper half. Example: make_long(-1, 0) gives 0xFFFFFFFFL, where the unmasked
			// value would be -1.
			return ((long)nLower & 0xFFFFFFFFL) | (((long)nUpper) << 32);
		}

	/** like Integer.parseInt(), but recognizes K (*1024),  M  (*1024*1024 and  G(*1024*1024*1024).  
			@return Integer.MAX_VALUE or Integer.MIN_VALUE (depending on sign) in case of an overflow. */
		public static int parse_binary_prefix_int(String str) throws NumberFormatException
		{
			// Scans backwards from the end collecting non-digit characters into suffix; a
			// whitespace character ends the suffix and is not part of it. Example: "4 K" gives
			// suffix "K", the space is consumed, and "4" is parsed, giving 4096; "4KB" fails
			// because "kb" is unsupported.
			String suffix="";
			int i=str.length();

			while (i>0)
			{
				char ch=str.charAt(i-1);
				if (Character.isDigit(ch)) break;
				i--;
				if (is_whitespace(ch)) break;
				suffix=ch+suffix;
			}

			while (i>0 && is_whitespace(str.charAt(i-1))) i--;

			suffix=to_lower(suffix);
			int nFactor=1;
			if (suffix.equals("")) /* proceed with default value 1 */;
			else if (suffix.equals("k")) nFactor=1024;
			else if (suffix.equals("m")) nFactor=1024*1024;
			else if (suffix.equals("g")) nFactor=1024*1024*1024;
			else throw new NumberFormatException("unsupported suffix "+suffix);

			// The long product cannot overflow, as the parsed int is below 2^31 and the factor at
			// most 2^30; for example "3G" is 3221225472 and is clamped to Integer.MAX_VALUE below.
			// Text that Integer.parseInt rejects, such as leading spaces, throws
			// NumberFormatException.
			long nResult=(long)Integer.parseInt(str.substring(0,i)) * nFactor;

			/* clamp on overflow */ 
			if (nResult>=Integer.MAX_VALUE) nResult=Integer.MAX_VALUE;
			else if (nResult<=Integer.MIN_VALUE) nResult=Integer.MIN_VALUE;

			return (int)nResult;
		}

	/** parses decimal, hexadecimal and octal numbers like Integer.decode */
		public static int parse_multiformat_int(String str) 
		{  
			// Integer.decode accepts an optional sign and the prefixes 0x, 0X, # and 0; a null str
			// throws NullPointerException, which the defaulting overload does not catch.
			return Integer.decode(str); 
		}

	/** like parse_multiformat_int, but with default */
		public static int parse_multiformat_int(String str,int nDefault) 
		{ try { return parse_multiformat_int(str); } catch (NumberFormatException e) { return nDefault; } }

	/** like Integer.parseInt, but with default */
		public static int parse_int(String str,int nDefault) 
		{ try { return Integer.parseInt(str); } catch (NumberFormatException e) { return nDefault; } }
	
		public static int parse_int(String str,int nRadix,int nDefault) 
		{ try { return Integer.parseInt(str,nRadix); } catch (NumberFormatException e) { return nDefault; } }

		public static float parse_float(String str,float fDefault) 
		{ try { return Float.parseFloat(str); } catch (NumberFormatException e) { return fDefault; } }

		/**
		 * Only the exact lowercase words count; "TRUE" or " true" give bDefault.
		 */
		public static boolean parse_bool(String str,boolean bDefault) 
		{ 
			if (str==null) return bDefault; 
			if (str.equals("true")) return true;
			if (str.equals("false")) return false;
			return bDefault; }

		/**
		 * US-ASCII is a charset every Java platform must support, so the catch only covers the
		 * checked exception; getBytes turns characters outside ASCII into '?'.
		 */
		public static byte[] string_to_ascii(String source) {
				try { return source.getBytes("US-ASCII"); }
				catch (UnsupportedEncodingException e) { 
					byte[] ret=new byte[source.length()];
				c_datawriter.write_ascii_string(ret,0,source);
				return ret; }
		}
	
		/**
		 * Decodes the bytes as US-ASCII, with the same fallback shape as string_to_ascii.
		 */
		public static String get_ascii_string(byte[] buf, int offset, int nLen) {
				try {
					return new String(buf,offset,nLen,"US-ASCII"); }
				catch (UnsupportedEncodingException e) { 
					return c_datareader.read_singlebyte_string(buf,offset,offset+nLen,nLen); }
		}

		/**
		 * Sizes the buffer with get_utf8_string_length, then writes into it; a write count
		 * different from that size throws dsd_hob_error.
		 */
		public static byte[] string_to_utf8(String source) {
				int nLen=c_datawriter.get_utf8_string_length(source);
				byte[] buf=new byte[nLen];

				/* evaluate the return code ... */
				if (c_datawriter.write_utf8_string(buf,0,source)!=nLen)
						throw new dsd_hob_error("string_to_utf8 failed");
				return buf;
		}

		/**
		 * Allocates two bytes per UTF-16 code unit; the byte order is whatever
		 * c_datawriter.write_utf16_string writes.
		 */
		public static byte[] string_to_utf16(String source) {
				byte[] buf=new byte[source.length() * 2];
				c_datawriter.write_utf16_string(buf,0,source);
				return buf;
		}

		/**
		 * Uses only the low four bits, so any int may be passed and shifting by 4 per call yields
		 * the digits of a larger value. Digits above 9 are lowercase. The default label shares the
		 * 0 case and cannot be reached after the mask.
		 */
		public final static char to_hex_char(int n) { 
				switch (n & 0xf) {
				default:
				case 0: return '0'; 
				case 1: return '1'; 
				case 2: return '2'; 
				case 3: return '3'; 
				case 4: return '4'; 
				case 5: return '5'; 
				case 6: return '6'; 
				case 7: return '7'; 
				case 8: return '8'; 
				case 9: return '9'; 
				case 10: return 'a'; 
				case 11: return 'b'; 
				case 12: return 'c'; 
				case 13: return 'd'; 
				case 14: return 'e'; 
				case 15: return 'f'; } 
		}

		/**
		 * Returns 0..15 for a hex digit of either case and -1 for any other character.
		 */
		public final static int from_hex_char(char n) { 
				switch (n) {
				default: return -1;
				case '0': return 0; 
				case '1': return 1; 
				case '2': return 2; 
				case '3': return 3; 
				case '4': return 4; 
				case '5': return 5; 
				case '6': return 6; 
				case '7': return 7; 
				case '8': return 8; 
				case '9': return 9; 
				case 'A':
				case 'a': return 10; 
				case 'B':
				case 'b': return 11; 
				case 'C':
				case 'c': return 12; 
				case 'D':
				case 'd': return 13; 
				case 'E':
				case 'e': return 14; 
				case 'F':
				case 'f': return 15; 
				} 
		}

		/**
		 * Always eight lowercase digits, most significant first. Example: 255 gives "000000ff" and
		 * -1 gives "ffffffff".
		 */
		public static String to_hex_string(int n) {
				char[] buf=new char[8];
				buf[0]=to_hex_char(n>>>28);
				buf[1]=to_hex_char(n>>>24);
				buf[2]=to_hex_char(n>>>20);
				buf[3]=to_hex_char(n>>>16);
				buf[4]=to_hex_char(n>>>12);
				buf[5]=to_hex_char(n>>>8 );
				buf[6]=to_hex_char(n>>>4 );
				buf[7]=to_hex_char(n);
				return new String(buf);
		}

		/**
		 * Writes digits from the right until n is zero, then pads with zeros up to nDigits; the
		 * unsigned shift lets a negative n end after eight digits. Example: (0x1f, 4) gives
		 * "001f", (0x12345, 2) still gives "12345", and (0, 0) gives the empty string.
		 */
		public static String to_hex_string(int n, int nDigits) {
				int curdgts=nDigits>8 ? nDigits : 8;
				char[] buf=new char[curdgts];
				while (n!=0) {
						buf[--curdgts]=to_hex_char(n);
						n>>>=4;
						nDigits--; }
				while (nDigits>0) 
				{
						nDigits--;
						buf[--curdgts]='0'; }
				return new String(buf,curdgts,buf.length - curdgts);
		}

		/**
		 * 64-bit form of the above, with a buffer of at least sixteen digits.
		 */
		public static String to_hex_string(long n, int nDigits) {
				int curdgts=nDigits>16 ? nDigits : 16;
				char[] buf=new char[curdgts];
				while (n!=0) {
						buf[--curdgts]=to_hex_char((int)n);
						n>>>=4;
						nDigits--; }
				while (nDigits>0) 
				{
						nDigits--;
						buf[--curdgts]='0'; }
				return new String(buf,curdgts,buf.length - curdgts);
		}

		/**
		 * Trims every element in place; the elements must not be null.
		 */
		public static void trim(String[] str) {
				int l,i;
				l=str.length;
				for(i=0;i<l;i++) 
						str[i]=str[i].trim();
		}

		public static String trim_left(String val) {
			// String has no one-sided trim; a marker at the end protects the trailing whitespace
			final char separatorChar='|';
			String ret=(val+separatorChar).trim();
			return ret.substring(0,ret.length()-1);
		}

		public static String trim_right(String val) {
			// String has no one-sided trim; a marker at the start protects the leading whitespace
			final char separatorChar='|';
			String ret=(separatorChar+val).trim();
			return ret.substring(1);
		}

		public static String[] to_string_array(ArrayList<String> vList) {
				return (String [])vList.toArray(new String[vList.size()]);
		}

		/**
		 * Copies the Vector into a new array of its current size.
		 */
		public static Object[] to_object_array(Vector<?> vList) {
				Object[] vObj=new Object[vList.size()];
				vList.copyInto(vObj);
				return vObj;
    }

		/**
		 * Returns the wrapped value only for a Boolean; null or any other type gives the default.
		 * to_int works the same way for Integer.
		 */
		public static boolean to_bool(Object vO,boolean bDefaultVal) {
				if (!(vO instanceof Boolean)) return bDefaultVal;
				return ((Boolean)vO).booleanValue();
		}
		
		public static int to_int(Object vO,int nDefaultVal) {
				if (!(vO instanceof Integer)) return nDefaultVal;
				return ((Integer)vO).intValue();
		}

		/**
		 * Printable ASCII only: codes 128 and up and control characters show as '.' in a hex dump
		 * tail.
		 */
		public static boolean is_dump_text_char(char val)  {
			if (val>=128) return false;
			return !is_iso_control(val);
		}

		// dump flags: 1 ascii tail, 2 upper case, 4 line offsets, 8/0x10/0x20/0x40 space every 1/2/4/8 bytes

		public static final void dump(byte[] buf, int offset,int nLen, int lshift) {
				// Defaults: 16 bytes per line, an ASCII tail (flag 1) and a space every four bytes
				// (0x20).
				dump(buf,offset,nLen,lshift,16,1 | 0x20
						,System.out); }

		public static final void dump(byte[] buf, int offset,int nLen, int lshift,int nLineWidth, int vFlags,PrintStream out) {
				out.print(hexdump(buf,offset,nLen,lshift,nLineWidth,vFlags)); }

		public static final String hexdump(byte[] buf, int offset,int nLen, int lshift,int nLineWidth) {
				return hexdump(buf,offset,nLen,lshift,nLineWidth,1 | 0x20); }

		/**
		 * Writes the group spaces due after nPos bytes of a line, one for each enabled grouping
		 * that divides nPos, and returns how many were written; nothing is written at or past the
		 * line end. Example: flags 0x30 write two spaces at nPos 4 and one at nPos 2.
		 */
		private static int m_write_space(StringBuffer vBuf, int nPos, int nMaxPos, int vFlags) {

				if (nPos>=nMaxPos) return 0;
				int renderCount=0;

				if ((vFlags & 0x08)!=0) {
						if ((nPos % 1) ==0) { vBuf.append(' '); renderCount++; } }

				if ((vFlags & 0x10)!=0) {
						if ((nPos % 2) ==0) { vBuf.append(' '); renderCount++; } }

				if ((vFlags & 0x20)!=0) {
						if ((nPos % 4) ==0) { vBuf.append(' '); renderCount++; } }

				if ((vFlags & 0x40)!=0) {
						if ((nPos % 8) ==0) { vBuf.append(' '); renderCount++; } }

				return renderCount;
		}

		/**
		 * Pads the empty byte columns nOffs..nMax-1 with two blanks each plus the group spaces
		 * after each, so a short or shifted line keeps the width of a full one.
		 */
		private static int m_write_spaces(StringBuffer vBuf, int nOffs, int nMax, int nMaxPos, int vFlags) {
				int renderCount=0;
				while (nOffs<nMax) {
						vBuf.append("  "); renderCount+=2;
						renderCount+=m_write_space(vBuf,++nOffs,nMaxPos,vFlags); }
				return renderCount;
		}

		/**
		 * Builds the dump line by line: optional offset label, lshift blank columns before the
		 * first byte, hex pairs with group spaces, and with flag 1 padding, "  |  " and the
		 * printable tail. The first line holds nLineWidth-lshift bytes, so later lines start at
		 * multiples of nLineWidth, which the label counts. Example: width 16, lshift 4: the first
		 * line shows 12 bytes, the second starts with byte 12 under label [000010].
		 */
		public static final String hexdump(byte[] buf, int offset,int nLen, int lshift,int nLineWidth, int vFlags) {
				boolean bExtended=(vFlags & 4)!=0;
				StringBuffer vBuf=new StringBuffer();
				// The tail buffer has 256 slots, so with flag 1 nLineWidth must not exceed 256.
				char[] vTail= (vFlags & 1)!=0 ? new char[256] : null;
				int nPos=offset,eol=offset+nLen;
				int valHex;
				char a,b;
				int vLineOffs=0;
				while (nPos<eol) {
						int curlen=eol-nPos;
						if (curlen>nLineWidth) curlen=nLineWidth;
						if (bExtended) {
								vBuf.append("[");
								vBuf.append(to_hex_string(vLineOffs,6));
								vBuf.append("] "); }
						int nCol=0;		
						if (lshift>0) {
								nCol=lshift;
								// An lshift longer than a line fills whole blank lines; bytes
								// start only once it is used up.
								if (nCol>nLineWidth) nCol=nLineWidth;
								m_write_spaces(vBuf,0,nCol,nLineWidth,vFlags);
								if (vTail!=null) fill(vTail,0,nCol,' ');
								lshift-=nCol; }
						int nTailPos=nCol;
						if (lshift<=0) {
								while (nCol<curlen) {
										valHex=buf[nPos] & 0xff;
										a=to_hex_char(valHex>>4);
										b=to_hex_char(valHex);
										if ((vFlags & 2)!=0) {
												a=Character.toUpperCase(a);
												b=Character.toUpperCase(b); }
										vBuf.append(a); 
										vBuf.append(b); 
										if (vTail!=null) { 
												// Non-printable bytes show as '.' in the tail.
												if (!is_dump_text_char((char)valHex)) vTail[nTailPos]='.';
												else vTail[nTailPos]=(char)valHex;
												nTailPos++; }
										nPos++;
										nCol++;
										m_write_space(vBuf,nCol,nLineWidth,vFlags); } }
						if (vTail!=null) {
								m_write_spaces(vBuf,nCol,nLineWidth,nLineWidth,vFlags);
								vBuf.append("  |  ");
								vBuf.append(vTail,0,nTailPos);				
								nTailPos=0; }
						vBuf.append('\n');
						nTailPos=0;
						vLineOffs+=nLineWidth;  }
				return vBuf.toString();
		}

		public static final void dump(byte[] buf, int offset,int nLen) { dump(buf,offset,nLen,0,16,(1 | 0x20),System.out); }
	
		
		/**
		 * Accepts an optional 0x or 0X prefix before the hex digits.
		 */
		public static byte[] read_prefixed_hexstring(String val) throws IllegalArgumentException {
			if (val.startsWith("0x") || val.startsWith("0X"))
				return read_hexstring(val.substring(2));
			else
				return read_hexstring(val);
		}
	
		/**
		 * Each pair of hex digits, high nibble first, gives one byte; an odd length or a non-hex
		 * character throws IllegalArgumentException. Example: "0aFF" gives {0x0a, (byte)0xff}.
		 */
		public static byte[] read_hexstring(String val) throws IllegalArgumentException {
				int l=val.length();
				if ((l&1)!=0) throw new IllegalArgumentException("Number of chars not even");
				byte[] nRet=new byte[l>>1];
				int b1,b2,i;
				for (i=0;i<l;i++) {
						b1=from_hex_char(val.charAt(i));
						i++;
						b2=from_hex_char(val.charAt(i));
						if ((b1<0) || (b2<0)) throw new IllegalArgumentException("Bad character");
						// i now holds the odd index of the pair's second digit, and i>>1 is the
						// pair's number.
						nRet[i>>1]=(byte)((b1<<4) | b2); }
				return nRet;
		}	

		public static String to_hex_string(byte[] vData) {
			return to_hex_string(vData, 0,vData.length);
		}	
	
		/**
		 * nEnd is an end index, not a length. Each byte gives two lowercase digits; to_hex_char
		 * masks away the sign bits of a>>4, so (byte)0xAB gives "ab".
		 */
		public static String to_hex_string(byte[] vData, int nOffs1, int nEnd) {
				int nPos=nOffs1,nEndPos=nEnd;
				StringBuffer vRet=new StringBuffer((nEnd-nOffs1)>>1);
				byte a;
				char b;
				while (nPos<nEndPos) {
					a=vData[nPos++];
					b=to_hex_char(a>>4);
					vRet.append(b);
					b=to_hex_char(a);
					vRet.append(b); }
				return vRet.toString();
		}

		/**
		 * Packs chars two bytes each, high byte first, writing Len bytes; an odd Len ends with
		 * only the high byte of the next char. Example: "AB" with Len 3 writes 0x00, 0x41, 0x00.
		 */
		public static void string_to_bytes(String vItem, int Len, byte[] vDest, int offset) {
				int i,l;
				char a;
				l=Len>>1;
				int curoffs=offset;
				for (i=0; i<l; i++) {
						a=vItem.charAt(i);
						vDest[curoffs++]=(byte)(a>>8);
						vDest[curoffs++]=(byte)a; }
				if((Len & 1)!=0) vDest[curoffs]=(byte)(vItem.charAt(i)>>8);
		}

		public static byte[] string_to_bytes(String vItem, int Len) {
				byte[] tmp=new byte[Len];
				string_to_bytes(vItem,Len,tmp,0);
				return tmp;
		}

		/**
		 * Expands a command string into a char table of nSize entries. Each command char holds an
		 * opcode in its top four bits and a count or value in the low twelve: 0 stores the value,
		 * 1 skips that many slots (left 0), 2, 3 and 4 fill with 0, space or '@', 5 copies the
		 * following count chars, 6 repeats the next char, 7 writes an ascending run from the next
		 * char, 8 copies count entries from the table index given by the next char; other opcodes
		 * are ignored.
		 */
		public static char[] cretab_char(int nSize, String val) {
				char[] retChar=new char[nSize];
				int nIdx=0;
				int nLen=val.length();
				int pos=0;
				char a;
				int cmd;
				int nMaxOffs;
				do {

						a=val.charAt(pos++);
						cmd=((int)a)&0xfff;
						switch ((int)a>>12) {
						default: continue;
						case 0: retChar[nIdx++]=(char)cmd; continue;
						case 1: nIdx+=cmd; continue;
						case 2: nMaxOffs=nIdx+cmd;
								// The do-while fills at least one slot even for a count of 0.
								do { retChar[nIdx++]=0;
								} while (nIdx<nMaxOffs);
								continue;
						case 3: nMaxOffs=nIdx+cmd;
								do { retChar[nIdx++]=' ';
								} while (nIdx<nMaxOffs);
								continue;
						case 4: nMaxOffs=nIdx+cmd;
								do { retChar[nIdx++]='@';
								} while (nIdx<nMaxOffs);
								continue;
						case 5: nMaxOffs=nIdx+cmd;
								do { a=val.charAt(pos++);
										retChar[nIdx++]=a;
								} while (nIdx<nMaxOffs);
								continue;
						case 6: a=val.charAt(pos++);
								nMaxOffs=nIdx+cmd;
								do {
										retChar[nIdx++]=a;
								} while (nIdx<nMaxOffs);
								continue;
						case 7: a=val.charAt(pos++);
								nMaxOffs=nIdx+cmd;
								do { 
										retChar[nIdx++]=a;
										a++;
								} while (nIdx<nMaxOffs);
								continue;
						case 8: {
								// copy cmd characters from an earlier position of the table
								nMaxOffs=nIdx+cmd;
								// The source run may overlap the target run, in which case it
								// copies entries written earlier by this same command.
								int nSrc=(int)val.charAt(pos++);
								do { 
										retChar[nIdx++]=retChar[nSrc++];
								} while (nIdx<nMaxOffs);
								continue; } } 
				} while (pos<nLen);
				return retChar;
		}

		public static byte[] read_base64_string(String val) throws IllegalArgumentException  { return read_base64_string(val,0); }

		/**
		 * Converts the text to ASCII bytes and passes them to CHM.ConBTHe; the result buffer and
		 * its length are read back from one-element arrays. A return of 0 or less throws
		 * IllegalArgumentException, and the buffer is cut to the reported length.
		 */
		public static byte[] read_base64_string(String val, int dwFlags) throws IllegalArgumentException 
		{
				byte[][] retBufBegin=new byte[1][];
				int[] nBufLen=new int[1];
				byte[] input_array=string_to_ascii(val);
				int r;

				if ((r=CHM.ConBTHe(input_array,input_array.length,retBufBegin,nBufLen,dwFlags))<=0) throw new IllegalArgumentException("invalid base64 data "+r);
				return cut(retBufBegin[0],nBufLen[0]);
		}

		public static String write_base64_string(byte[] val, int nOffset, int nLen) { return write_base64_string(val,nOffset,nLen,0); }

		/**
		 * Empty input gives "". A nonzero offset is handled by copying the range to a new array
		 * first, because the encoder call is given only the array and a length. The encoded bytes
		 * are read back as ASCII.
		 */
		public static String write_base64_string(byte[] val, int nOffset, int nLen, int dwFlags) 
		{
				byte[][] retCharBegin=new byte[1][];
				int[] nCharLen=new int[1];
				if (nLen<=0) return "";
				if (nOffset>0) val=subarray(val,nOffset,nLen);
				if (!CHM.ConHTBa(val,nLen,retCharBegin,nCharLen,dwFlags)) throw new IllegalArgumentException("failed to encode data to base64");
				int l=nCharLen[0];
				return get_ascii_string(retCharBegin[0],0,l); 
		}
		
		/**
		 * UTF8 is an accepted alias of the UTF-8 charset, which every Java platform supports; the
		 * catch only satisfies the checked exception.
		 */
		public static byte[] get_bytes_utf8(String data) {
			try { return data.getBytes("UTF8"); } catch (UnsupportedEncodingException x) { throw new dsd_hob_error(x.toString()); }
		}

		/**
		 * Counts the leading one bits of a UTF-8 lead byte by shifting it left while it stays
		 * negative. Example: 0xE2 gives 3; an ASCII byte or a continuation byte such as 0x80 gives
		 * 1.
		 */
		public static int get_utf8_char_size(byte head) {
				int i=1;
				if (head<0) while ((head<<=1)<0) i++;
				return i;
		}
	
		/**
		 * Parses the 36-character 8-4-4-4-12 text form into 16 bytes at vRetOffs: the first three
		 * groups are written with write_uint32_le and write_uint16_le, the last two with the _be
		 * writers.
		 */
		public static void parse_guid(String vGUID, byte[] vRet, int vRetOffs) throws NumberFormatException {
			if (vGUID.length()!=36) throw new NumberFormatException("bad GUID "+vGUID);

			int nOffs=vRetOffs;
			// Long.parseLong is used because eight hex digits can exceed Integer.MAX_VALUE; the
			// cast keeps the low 32 bits.
			c_datawriter.write_uint32_le(vRet,nOffs,(int)Long.parseLong(vGUID.substring(0,8),16));
			// Each dash is checked after the group before it is written, so a bad string may leave
			// vRet partly filled when NumberFormatException is thrown.
			nOffs+=4; if (vGUID.charAt(8)!='-') throw new NumberFormatException("bad GUID "+vGUID);
			c_datawriter.write_uint16_le(vRet,nOffs,Integer.parseInt(vGUID.substring(9,13),16));
			nOffs+=2; if (vGUID.charAt(13)!='-') throw new NumberFormatException("bad GUID "+vGUID);
			c_datawriter.write_uint16_le(vRet,nOffs,Integer.parseInt(vGUID.substring(14,18),16));
			nOffs+=2; if (vGUID.charAt(18)!='-') throw new NumberFormatException("bad GUID "+vGUID);
			c_datawriter.write_uint16_be(vRet,nOffs,Integer.parseInt(vGUID.substring(19,23),16));
			nOffs+=2; if (vGUID.charAt(23)!='-') throw new NumberFormatException("bad GUID "+vGUID);
			c_datawriter.write_uint32_be(vRet,nOffs,(int)Long.parseLong(vGUID.substring(24,32),16));
			nOffs+=4;
			c_datawriter.write_uint16_be(vRet,nOffs,Integer.parseInt(vGUID.substring(32,36),16));
	}

		public static byte[] parse_guid(String vGUID) throws NumberFormatException {
				byte[] vRet=new byte[16];
				parse_guid(vGUID,vRet,0);
				return vRet;
		}		

		/**
		 * Accepts six two-digit hex fields separated by '-' or, failing that, by ':'; quote char 0
		 * lets only a NUL character start quoting. The ParseException offset is the index of the
		 * bad field. Example: "00-1A-2b-3C-4d-5E" gives six bytes.
		 */
		public static byte[] parse_mac_address(String val) throws ParseException
		{
			String[] addrField=split_string(val,'-',0);
			if (addrField.length!=6) 
			{
					/* hmmh ... try octets */
					addrField=split_string(val,':',0);
					if (addrField.length!=6) throw new ParseException("invalid MAC address '"+val+"'",0);
			}

			byte[] retVal=new byte[6];
			for(int i=0;i<6;i++) 
			{
					String curOctet=addrField[i];
					if (curOctet.length()!=2) throw new ParseException("invalid MAC address '"+val+"'",i);
					// parse_int with radix 16 returns -1 for bad digits, which the range test then
					// rejects.
					int intVal=parse_int(curOctet,16,-1);
					if (intVal<0 || intVal>255) throw new ParseException("invalid MAC address '"+val+"'",i);
					retVal[i]=(byte)intVal; 
			}

			return retVal;
		}


		/**
		 * Needs exactly four decimal fields from 0 to 255; for "1.2.3." split_string drops the
		 * trailing empty field, so the count test fails.
		 */
		public static byte[] parse_ipv4_address(String val) throws ParseException
		{
			String[] addrField=split_string(val,'.');
			if (addrField.length!=4) throw new ParseException("invalid IPv4 address '"+val+"'",0);
			byte[] retVal=new byte[4];
			for(int i=0;i<4;i++) 
			{
					int intVal=parse_int(addrField[i],10,-1);
					if (intVal<0 || intVal>255) throw new ParseException("invalid IPv4 address '"+val+"'",i);
					retVal[i]=(byte)intVal; 
			}

			return retVal;
		}

		/**
		 * Returns null instead of throwing for text that is not an IPv4 address.
		 */
		public static byte[] get_ipv4_address(String val){
				try { return parse_ipv4_address(val); } catch (ParseException x) { return null; } 
		}

		public static String ipv4_address_to_string(byte[] vDat,int nOffs, int nEnd) { 
				if ((nOffs+4)>nEnd) throw new dsd_hob_error("Invalid data");
				return (vDat[nOffs] & 0xff)+"."+(vDat[nOffs+1] & 0xff)+"."+(vDat[nOffs+2] & 0xff)+"."+(vDat[nOffs+3] & 0xff);
		}

		/**
		 * Fills 16 bytes from up to eight hex groups of at most 65535. One empty field inside the
		 * list stands for the zero run of '::': the write offset jumps so the remaining fields
		 * fill the end. Example: fe80::1 splits into "fe80", "" and "1"; fe80 fills bytes 0-1, the
		 * empty field sets offs to 16-2*1 = 14, and 1 fills bytes 14-15. Any early stop leaves i
		 * short or offs below 16 and throws.
		 */
		public static byte[] parse_ipv6_address(String val) throws ParseException
		{
				String[] addrField=split_string(val,':',0);
				if (addrField.length>8) throw new ParseException("invalid IPv6 address '"+val+"'",0);

				byte[] retVal=new byte[16];
				int offs=0;
				boolean bEmpty=false;
				int i;
				for (i=0;i<addrField.length;i++) 
				{
						String curOctet=addrField[i];
						int intVal=-1;
						if (curOctet.length()==0) {
								// An empty first field or a second empty field stops parsing,
								// which the final check then rejects.
								if (i==0 || bEmpty) break;
								else {
										int nRemoving=addrField.length-i-1;
										if (nRemoving==0) break;
										bEmpty=true;
										offs=retVal.length - nRemoving*2; } }
						else {
								intVal=parse_int(curOctet,16,-1);

								if (intVal<0 || intVal>65535) break;

								retVal[offs++]=(byte)(intVal>>8); 
								retVal[offs++]=(byte)intVal; }
				}

				if (i!=addrField.length || offs!=retVal.length) throw new ParseException("invalid IPv6 address '"+val+"'",i);

				return retVal;
		}

		public static byte[] get_ipv6_address(String val){
				try { return parse_ipv6_address(val); } catch (ParseException x) { return null; } 
		}

		/**
		 * Tries IPv4 first, then IPv6; null if neither parses.
		 */
		public static byte[] get_ipvx_address(String val){ 
				byte[] ret=get_ipv4_address(val);
				if (ret!=null) return ret;
				ret=get_ipv6_address(val);
				if (ret!=null) return ret;
				return null;
		}

	/**
	 * Returns the text after the first dot: "" for a name without a dot and null for an IPv4 or
	 * IPv6 literal. Example: "a.b.c" gives "b.c".
	 */
	public static String get_dns_domain(String val){ 				
			if (val.indexOf('.')<0) return "";
			if (get_ipv4_address(val)!=null) return null;
			if (get_ipv6_address(val)!=null) return null;
		return val.substring(val.indexOf('.')+1);
	}
	
	/**
	 * Writes eight colon-separated groups in lowercase hex without leading zeros and without '::'
	 * shortening; for example the bytes of fe80::1 give fe80:0:0:0:0:0:0:1.
	 */
	public static String ipv6_address_to_string(byte[] vDat,int nOffs, int nEnd) { 
			StringBuffer strRet=new StringBuffer(8*5+7);

			int nMax=nOffs+16;
			do
			{
					int val=c_datareader.read_uint16_be(vDat,nOffs,nEnd);    // msb first
					strRet.append(Integer.toHexString(val));
					nOffs+=2;
					if (nOffs==nMax) break;
					strRet.append(':');
			} while (true);
			return strRet.toString();
		}

		/**
		 * Chooses the format by length: 4 bytes as IPv4, 16 as IPv6, anything else gives null.
		 */
		public static String ipvx_address_to_string(byte[] vDat,int nOffs, int nLen) {
				if (nLen==4) return ipv4_address_to_string(vDat,nOffs,nOffs+4);

				if (nLen==16) return ipv6_address_to_string(vDat,nOffs,nOffs+16);

				return null; 
		}
		
		/**
		 * Reads a spec like "name=80,size=20" into parallel name and size arrays. Entries without
		 * '=', names missing from strrNameMapping (keys at even positions, mapped to the following
		 * odd entry) and non-numeric sizes are skipped. Writing results back into colNames works
		 * because the write index nFinalCnt never passes the read index i.
		 */
		public static c_keyvalue_pair<String[],int[]> parse_table_column_sizes(String colSizeSpec, String[] strrNameMapping)  {
				String[] colNames=split_string(colSizeSpec,',');
				int[] colSizes=new int[colNames.length];

				int nFinalCnt=0;
				for(int i=0;i<colNames.length;i++) 
				{
						String curName=colNames[i];
						int idx=curName.indexOf('=');
						if (idx<0) continue;
						String myName=curName.substring(0,idx);
						if (strrNameMapping!=null) {
								myName=map_even2odd(strrNameMapping,myName);
								if (myName==null) continue; }

						try { 
								// If parseInt throws, nFinalCnt is not advanced, so the name
								// written here is overwritten by the next accepted entry.
								colNames[nFinalCnt]=myName;
								colSizes[nFinalCnt]=Integer.parseInt(curName.substring(idx+1).trim());
								nFinalCnt++;
						} catch (NumberFormatException x) {
						}
				}

				// The arrays are shrunk only when some entry was skipped.
				if (nFinalCnt!=colNames.length) {
						colNames=subarray(colNames,0,nFinalCnt);
						colSizes=subarray(colSizes,0,nFinalCnt);
				}

				return new c_keyvalue_pair<String[],int[]>(colNames,colSizes);
		}
	
		/**
		 * Writes name=size entries for the first vArrayLen columns, mapping each name back through
		 * strrNameMapping from value to key and leaving out unmapped names; the result is in the
		 * form parse_table_column_sizes reads.
		 */
		public static String create_table_column_sizes(int vArrayLen, String[] vColNames, int[] vColSizes, String[] strrNameMapping)  {
			int nFinalCnt=0;
			String[] vNewNames=new String[vArrayLen];
			for(int i=0;i<vNewNames.length;i++) 
			{
					String curName=vColNames[i];
					if (strrNameMapping!=null)
							curName=map_odd2even(strrNameMapping,curName);
					if (curName==null) continue;
					vNewNames[nFinalCnt++]=curName+"="+vColSizes[i]; }
			return array_to_string(vNewNames,0,nFinalCnt,',');
	}
	
	public static String to_lower(String str) { return c_datahelper_sys.to_lower(str); }

	public static String to_upper(String str) { return c_datahelper_sys.to_upper(str); }	

	public static boolean is_whitespace(char str) { return c_datahelper_sys.is_whitespace(str); }	

	public static boolean is_iso_control(char str) { return c_datahelper_sys.is_iso_control(str); }	

	/**
	 * Checks an account string and returns it, trimmed if bTrim, or null when it fails. Text
	 * before the first backslash is the domain, otherwise the whole text is the user. vFlags 2
	 * rejects any backslash or '@'; vFlags 0 needs a non-empty domain and, if the user has '@',
	 * text after it. The user must be non-empty and the part before '@' non-blank. Example:
	 * "dom\joe" passes with 0; "joe@x" fails with 0 for lack of a domain but passes with 1.
	 */
	public static String m_validate_userdom(String str,  boolean bTrim, boolean bAcceptNull, int vFlags)
	{
		if (str==null) str="";
		if (bTrim) str=str.trim();
		// With bAcceptNull, empty input, including null, returns "" rather than null.
		if (bAcceptNull && str.length()==0) return str;

		int idx;
		String domain=null,user=null;
		if ((idx=str.indexOf('\\'))>=0)
		{
			if (vFlags==2) return null;

			domain=str.substring(0,idx);
			user=str.substring(idx+1);	
		}
		else
		{
			domain="";
			user=str;
		}

		if (user.length()==0) return null;
		if (vFlags==0 && domain.length()==0) return null;

		if ((idx=user.indexOf('@'))>=0)
		{
			if (vFlags==2) return null;

			if (user.substring(0,idx).trim().length()==0) return null;
			String othername=user.substring(idx+1).trim();
			if (vFlags==0 && othername.length()==0) return null;
		}

		return str;
	}
	
	/**
	 * Null, or empty after the optional trim, gives null; anything else is returned.
	 */
	public static String m_validate_not_empty(String str,  boolean bTrim)
	{
		if (str==null) str="";
		if (bTrim) str=str.trim();
		if (str.length()==0) return null;
		return str;
	}
	
	public static int m_max(int a, int b)
	{
		if (b>a) return b;
		else return a;
	}
	
	/**
	 * Tests each pair among the first nMax rectangles once and returns true on the first pair that
	 * m_intersects reports.
	 */
	public static boolean m_check_intersection(c_rectangle[] rects, int nMax)
	{
		for (int i=0;i<nMax;i++)
		{
			for (int j=i+1; j<nMax; j++)
			{	
				if (rects[i].m_intersects(rects[j])) return true;
			}
		}

		return false;
	}
	
	public static int m_min(int a,int b)
	{
		int ret=a;
		if (b<ret) ret=b;
		return ret;
	}
	
	public static int m_min(int a,int b,int c)
	{
		int ret=a;
		if (b<ret) ret=b;
		if (c<ret) ret=c;
		return ret;
	}
}

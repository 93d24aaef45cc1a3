/*
 * Converts planar Y, U and V byte planes into packed ARGB ints, handling two luma rows per pass
 * and one U and V sample per 2x2 pixel block. Each plane is walked with its own offset and stride,
 * while the output advances by aimrgbxsize ints per row with no separate stride. The colour math
 * uses 16.16 fixed-point integers: the chroma terms are formed once per block and added to each of
 * the four luma values before the sum is shifted down and clamped to 0..255.
 */
package hob.cuc;

public class c_videoconvert
{
    /**
     * Converts planar YUV 4:2:0 (I420) data into ARGB pixels,
     * two lines at a time.
     */
    public static void yuv_i420_to_rgb(
        int aimx, int aimy,
        int aimw, byte[] abyr_image, int aimoffs,
        int[] aimr_rgb, int aimoffsr, int aimscanr,
        int aimrgbxsize, int aimrgbysize,
        int aimstrideyuyv, int aimstrideu, int aimstridev,
        int aimoffyuyv, int aimoffu, int aimoffv, int aimscany)
    {
        final int imt_srcw = aimrgbxsize;
        final int imt_srch = aimrgbysize;
        // Fixed-point (16.16) conversion factors
        int const_fix_H_26579E40 = -46792;
        int const_fix_H_27929752 = -22544;
        int const_fix_H_F3BE2620 = 91947;
        int const_fix_H_F85A4F26 = 115998;

        int[] ima_r = aimr_rgb;
        byte[] aby_src = abyr_image;
        int imt_srclineoff0 = aimoffyuyv;
        int imt_srclineoff1 = aimoffu;
        int imt_srclineoff2 = aimoffv;
        int imt_dstxs = aimoffsr;

        int imt_destx;
        int imt_desty;
        int imt_srcy1;
        int imt_dstxsy1;
        int imt_next0;
        int imt_next1;
        int imt_next2;
        int imt_i1;
        int imt_i2;
        int imt_i3;
        int imt_i4;
        int imt_addcolor;

        // Draw source pixels
        int imt_rx, imt_gx, imt_bx;
        // One pass per pair of rows; an odd height rounds up, so a height of 5 runs three passes.
        for (imt_desty = 0; imt_desty < (imt_srch + 1) >> 1; imt_desty++)
        {
            // Second source line and second output line of the pair
            imt_srcy1 = imt_srclineoff0 + aimstrideyuyv;
            imt_dstxsy1 = imt_dstxs + imt_srcw;

            // Start of the next line pair in each plane
            imt_next0 = imt_srcy1 + aimstrideyuyv;
            imt_next1 = imt_srclineoff1 + aimstrideu;
            imt_next2 = imt_srclineoff2 + aimstridev;

            // One pass per two columns, rounded up; for width 5 the passes run for x 0, 1 and 2,
            // and in the last one the right-hand pixels are not stored because 2*2+1 is not below
            // 5, although their luma bytes are still read.
            for (imt_destx = 0; imt_destx < (imt_srcw + 1) >> 1; imt_destx += 1)
            {
                // Read values
                imt_i1 = (((int)aby_src[imt_srclineoff1++] & 0xFF) - 128);
                imt_i2 = (((int)aby_src[imt_srclineoff2++] & 0xFF) - 128);

                // Red uses only V, blue only U and green both. With Y=235, U=128 and V=255, red is
                // (219<<16 + 91947*127)>>16 = 397, clamped to 255, green is 128 and blue 219,
                // giving 0xFFFF80DB.
                imt_rx = const_fix_H_F3BE2620 * imt_i2;
                imt_gx = const_fix_H_27929752 * imt_i1 + const_fix_H_26579E40 * imt_i2;
                imt_bx = const_fix_H_F85A4F26 * imt_i1;

                // Render the 2x2 block sharing these chroma values
                // Pixel 1
                imt_i3 = (((int)aby_src[imt_srclineoff0++] & 0xFF) - 16) << 16;
                imt_i4 = (imt_i3 + imt_rx) >> 16;
                // The imt_rx result goes in bits 16-23, imt_gx in 8-15 and imt_bx in 0-7. Alpha is
                // forced to 0xFF.
                imt_addcolor = ((imt_i4 < 0) ? 0 : ((imt_i4 > 0xFF) ? 0xFF : imt_i4)) << 16;
                imt_i4 = (imt_i3 + imt_gx) >> 16;
                imt_addcolor |= ((imt_i4 < 0) ? 0 : ((imt_i4 > 0xFF) ? 0xFF : imt_i4)) << 8;
                imt_i4 = (imt_i3 + imt_bx) >> 16;
                imt_addcolor |= ((imt_i4 < 0) ? 0 : ((imt_i4 > 0xFF) ? 0xFF : imt_i4));
                ima_r[imt_dstxs++] = imt_addcolor | 0xFF000000;

                // Pixel 2
                imt_i3 = (((int)aby_src[imt_srclineoff0++] & 0xFF) - 16) << 16;
                imt_i4 = (imt_i3 + imt_rx) >> 16;
                imt_addcolor = ((imt_i4 < 0) ? 0 : ((imt_i4 > 0xFF) ? 0xFF : imt_i4)) << 16;
                imt_i4 = (imt_i3 + imt_gx) >> 16;
                imt_addcolor |= ((imt_i4 < 0) ? 0 : ((imt_i4 > 0xFF) ? 0xFF : imt_i4)) << 8;
                imt_i4 = (imt_i3 + imt_bx) >> 16;
                imt_addcolor |= ((imt_i4 < 0) ? 0 : ((imt_i4 > 0xFF) ? 0xFF : imt_i4));
                if (imt_destx * 2 + 1 < imt_srcw) ima_r[imt_dstxs++] = imt_addcolor | 0xFF000000;

                // Pixel 3
                imt_i3 = (((int)aby_src[imt_srcy1++] & 0xFF) - 16) << 16;
                imt_i4 = (imt_i3 + imt_rx) >> 16;
                imt_addcolor = ((imt_i4 < 0) ? 0 : ((imt_i4 > 0xFF) ? 0xFF : imt_i4)) << 16;
                imt_i4 = (imt_i3 + imt_gx) >> 16;
                imt_addcolor |= ((imt_i4 < 0) ? 0 : ((imt_i4 > 0xFF) ? 0xFF : imt_i4)) << 8;
                imt_i4 = (imt_i3 + imt_bx) >> 16;
                imt_addcolor |= ((imt_i4 < 0) ? 0 : ((imt_i4 > 0xFF) ? 0xFF : imt_i4));
                ima_r[imt_dstxsy1++] = imt_addcolor | 0xFF000000;

                // Pixel 4
                imt_i3 = (((int)aby_src[imt_srcy1++] & 0xFF) - 16) << 16;
                imt_i4 = (imt_i3 + imt_rx) >> 16;
                imt_addcolor = ((imt_i4 < 0) ? 0 : ((imt_i4 > 0xFF) ? 0xFF : imt_i4)) << 16;
                imt_i4 = (imt_i3 + imt_gx) >> 16;
                imt_addcolor |= ((imt_i4 < 0) ? 0 : ((imt_i4 > 0xFF) ? 0xFF : imt_i4)) << 8;
                imt_i4 = (imt_i3 + imt_bx) >> 16;
                imt_addcolor |= ((imt_i4 < 0) ? 0 : ((imt_i4 > 0xFF) ? 0xFF : imt_i4));
                if (imt_destx * 2 + 1 < imt_srcw) ima_r[imt_dstxsy1++] = imt_addcolor | 0xFF000000;
            }

            // Wrap planes
            imt_srclineoff0 = imt_next0;
            imt_srclineoff1 = imt_next1;
            imt_srclineoff2 = imt_next2;
            // Skip the second output line of the pair
            imt_dstxs += imt_srcw;
        }
    }
}

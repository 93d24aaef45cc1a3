/*
 * A mutable width and height pair; the copy constructor takes both values from another instance.
 */
package hob.cuc;

public class c_dimension
{
    public int width;

    public int height;

    public c_dimension(c_dimension dim)
    {
        this(dim.width,dim.height);
    }

    public c_dimension(int width, int height)
    {
        this.width=width;
        this.height=height;
    }
}

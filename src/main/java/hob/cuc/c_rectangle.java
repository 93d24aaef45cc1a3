/*
 * Mutable integer rectangle offering overlap, union, translation and shared-edge tests. equals and
 * hashCode both use the four public fields, so changing a rectangle while it sits in a hash
 * collection makes it unfindable there.
 */
package hob.cuc;

public class c_rectangle
{
    public int x;

    public int y;

    public int width;

    public int height;

    public c_rectangle(c_rectangle rec)
    {
        this(rec.x,rec.y,rec.width,rec.height);
    }

    public c_rectangle(int x, int y, int width, int height)
    {
        this.x=x;
        this.y=y;
        this.width=width;
        this.height=height;
    }

    public void setBounds(int x, int y, int width, int height)
    {
        this.x=x;
        this.y=y;
        this.width=width;
        this.height=height;
    }

    public boolean m_intersects(c_rectangle r2)
    {
        int tw=this.width;
        int th=this.height;
        int rw=r2.width;
        int rh=r2.height;
        // A non-positive side means empty. Edges are exclusive: (0,0,10,10) against (10,0,5,5)
        // gives tw=10, which is not above rx=10, so the result is false. The rw<rx style terms
        // keep the test right when adding the origin wraps past Integer.MAX_VALUE.
        if (rw<=0 || rh<=0 || tw<=0 || th<=0)
        {
            return false;
        }
        int tx=this.x;
        int ty=this.y;
        int rx=r2.x;
        int ry=r2.y;
        rw+=rx;
        rh+=ry;
        tw+=tx;
        th+=ty;
        return ((rw<rx || rw>tx) && (rh<ry || rh>ty) && (tw<tx || tw>rx) && (th<ty || th>ry));
    }

    public c_rectangle m_union(c_rectangle dest)
    {
        long tw=this.width;
        long th=this.height;
        // A negative width or height sets the sign bit of tw|th and counts as empty, so a copy of
        // the other rectangle is returned; zero size is not empty. Long sums keep far edges from
        // overflowing, e.g. (0,0,10,10) with (5,5,10,10) gives (0,0,15,15).
        if ((tw | th) < 0)
        {
            return new c_rectangle(dest);
        }
        long rw=dest.width;
        long rh=dest.height;
        if ((rw | rh) < 0)
        {
            return new c_rectangle(this);
        }
        int tx=this.x;
        int ty=this.y;
        tw+=tx;
        th+=ty;
        int rx=dest.x;
        int ry=dest.y;
        rw+=rx;
        rh+=ry;
        if (tx>rx) tx=rx;
        if (ty>ry) ty=ry;
        if (tw<rw) tw=rw;
        if (th<rh) th=rh;
        tw-=tx;
        th-=ty;
        if (tw>Integer.MAX_VALUE) tw=Integer.MAX_VALUE;

        if (th>Integer.MAX_VALUE) th=Integer.MAX_VALUE;
        return new c_rectangle(tx,ty,(int)tw,(int)th);
    }

    public void m_translate(int tx, int ty)
    {
        x+=tx;
        y+=ty;
    }

    public boolean m_connected(c_rectangle o)
    {
        int tx1=this.x;
        int ty1=this.y;
        int tx2=tx1+this.width;
        int ty2=ty1+this.height;
        int ox1=o.x;
        int oy1=o.y;
        int ox2=ox1+o.width;
        int oy2=oy1+o.height;
        // && binds before ||. The test is true for a shared vertical edge with strictly
        // overlapping y spans, or for a shared horizontal edge with strictly overlapping x spans,
        // so corner contact like (0,0,10,10) and (10,10,5,5) is false.
        return ((tx1==ox2 || tx2==ox1) && (ty1<oy2 && ty2>oy1) || (tx1<ox2 && tx2>ox1)
                && (ty1==oy2 || ty2==oy1));
    }

    @Override
    public String toString()
    {
        return getClass().getName()+"[x="+x+",y="+y+",width="+width+",height="+height+']';
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this==obj)
        {
            return true;
        }
        if (!(obj instanceof c_rectangle))
        {
            return false;
        }
        c_rectangle r=(c_rectangle) obj;
        return (x==r.x) && (y==r.y) && (width==r.width) && (height==r.height);
    }

    @Override
    public int hashCode()
    {
        int h=x;
        h=31*h+y;
        h=31*h+width;
        h=31*h+height;
        return h;
    }
}

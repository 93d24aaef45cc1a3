/*
 * Packs monitor rectangles together by closing the gaps between them, and checks whether a layout
 * forms one edge-joined block. m_collapse_screens copies the input into the destination array,
 * then runs m_collapse twice. In the first pass, rectangles whose y spans chain together are
 * grouped, the groups are ordered by y, and each group is shifted along y against the one before
 * it. The second pass does the same with x spans along x. Grouping fills an adjacency matrix and
 * splits it with the recursive search in m_tarjan. The same matrix and search back
 * m_validate_monitor_layout, which links rectangles that share an edge.
 */
package hob.cuc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

public class c_screen_collapser
{
    /**
     * Refers to the destination array, not the source: the constructor fills it with copies, and
     * every move shifts those copies in place.
     */
    private final c_rectangle[] dsrc_rects;
    private final int imc_sz;

    private static int m_get_lower(c_rectangle rc, int dim)
    {
        if (dim==0) return rc.x;
        return rc.y;
    }

    private static int m_get_upper(c_rectangle rc, int dim)
    {
        if (dim==0) return rc.x+rc.width;
        return rc.y+rc.height;
    }

    private static int m_calc_center(c_rectangle rc, int dim)
    {
        if (dim==0) return rc.x+rc.width/2;
        return rc.y+rc.height/2;
    }

    private static int m_swap_dim(int init_dim)
    {
        switch (init_dim)
        {
            case 0:
                return 1;
            case 1:
                return 0;
        }
        throw new IllegalArgumentException("unknown dim="+init_dim);
    }

    private c_rectangle m_bounding_box(Collection<Integer> indices)
    {
        // Seeded with one member, which the loop unions in again without effect; an empty
        // collection would make iterator().next() throw. m_union returns new rectangles, so the
        // stored ones are not altered.
        c_rectangle result=dsrc_rects[indices.iterator().next()];
        for(int fetch_index:indices) result=result.m_union(dsrc_rects[fetch_index]);
        return result;
    }

    private boolean m_overlaps(int from_index, int to_index, int dim)
    {
        return m_overlaps(dsrc_rects[from_index],dsrc_rects[to_index],dim);
    }

    protected static boolean m_overlaps(c_rectangle r1, c_rectangle r2, int dim)
    {
        // Compares spans on the axis other than dim, as half-open ranges. For dim 0, y spans
        // 0..100 and 100..200 only touch and do not overlap, while 0..100 and 99..200 do.
        int swap_dim=m_swap_dim(dim);
        int lower1=m_get_lower(r1,swap_dim);
        int upper1=m_get_upper(r1,swap_dim);
        int lower2=m_get_lower(r2,swap_dim);
        int upper2=m_get_upper(r2,swap_dim);
        if (lower1<=lower2 && lower2<upper1)
        {
            return true;
        }
        if (lower2<=lower1 && lower1<upper2)
        {
            return true;
        }
        return false;
    }

    private static class c_adjacency_matrix
    {
        /**
         * Flat size-by-size grid; -1 marks no edge, and the search treats any other value as an
         * edge.
         */
        private final int[] imrc_matrix;

        private final int imc_size;

        private int m_get_pos(int index1, int index2)
        {
            return index2*imc_size+index1;
        }

        public c_adjacency_matrix(int size)
        {
            imc_size=size;
            imrc_matrix=new int[size*size];
        }

        public int m_get_edge(int index1, int index2)
        {
            return imrc_matrix[m_get_pos(index1,index2)];
        }

        public void m_set_edge(int index1, int index2, int value)
        {
            imrc_matrix[m_get_pos(index1,index2)]=value;
        }

        // Tarjan's strongly connected components search starting at ui_search
        private void m_tarjan(int ui_search, int index, Collection<Integer> left, Stack<Integer> stack, int[] gri_indices, int[] gri_lowlinks, Collection<Collection<Integer>> result)
        {
            gri_indices[ui_search]=index;
            gri_lowlinks[ui_search]=index;
            index++;
            stack.push(ui_search);
            // left holds the vertices not yet visited, so removing this one keeps the loop below
            // and later passes from entering it again.
            left.remove(ui_search);
            for(int ui_look=0;ui_look<imc_size;ui_look++)
            {
                int edge=m_get_edge(ui_search,ui_look);
                if (edge!=-1)
                {
                    if (left.contains(ui_look))
                    {
                        m_tarjan(ui_look,index,left,stack,gri_indices,gri_lowlinks,result);
                        gri_lowlinks[ui_search]=Math.min(gri_lowlinks[ui_search],gri_lowlinks[ui_look]);
                    } else if (stack.contains(ui_look))
                    {
                        gri_lowlinks[ui_search]=Math.min(gri_lowlinks[ui_search],gri_indices[ui_look]);
                    }
                }
            }
            // A vertex whose lowlink still equals its own index roots a group: the stack is popped
            // down to and including it, and those vertices form the group.
            if (gri_lowlinks[ui_search]==gri_indices[ui_search])
            {
                Collection<Integer> group=new HashSet<Integer>();
                result.add(group);
                int ui_fetch=-1;
                while (ui_fetch!=ui_search)
                {
                    ui_fetch=stack.pop();
                    group.add(ui_fetch);
                }
            }
        }

        public Collection<Collection<Integer>> m_strongly_connected_components()
        {
            // Groups come back in a HashSet, so their order is unspecified; m_collapse sorts them
            // before use.
            Collection<Collection<Integer>> result=new HashSet<Collection<Integer>>();
            int index=0;
            Collection<Integer> left=new HashSet<Integer>();
            for(int ui_count=0;ui_count<imc_size;ui_count++) left.add(ui_count);
            Stack<Integer> stack=new Stack<Integer>();
            int[] gri_indices=new int[imc_size];
            int[] gri_lowlinks=new int[imc_size];
            while (!left.isEmpty())
            {
                int ui_search=left.iterator().next();
                m_tarjan(ui_search,index,left,stack,gri_indices,gri_lowlinks,result);
            }
            return result;
        }
    }

    private List<Collection<Integer>> m_find_overlapping(int dim)
    {
        c_adjacency_matrix adm=new c_adjacency_matrix(imc_sz);
        for(int ui_count1=0;ui_count1<imc_sz;ui_count1++)
        {
            for(int ui_count2=0;ui_count2<imc_sz;ui_count2++)
            {
                // The diagonal stays -1, and each pair gets the same value both ways, so the graph
                // has no direction.
                int edge=-1;
                if (ui_count1!=ui_count2)
                {
                    if (m_overlaps(ui_count1,ui_count2,dim))
                    {
                        edge=1;
                    }
                }
                adm.m_set_edge(ui_count1,ui_count2,edge);
                adm.m_set_edge(ui_count2,ui_count1,edge);
            }
        }
        Collection<Collection<Integer>> cmps2=adm.m_strongly_connected_components();
        return new ArrayList<Collection<Integer>>(cmps2);
    }

    private Collection<Integer> m_find_overlapping(Collection<Integer> indices, int index, int dim)
    {
        // Keeps the members of indices whose rectangle overlaps the one at index on the span of
        // the axis other than dim.
        Collection<Integer> result=new HashSet<Integer>();
        for(int fetch_index:indices)
        {
            boolean overlap=m_overlaps(dsrc_rects[fetch_index],dsrc_rects[index],dim);
            if (overlap)
            {
                result.add(fetch_index);
            }
        }
        return result;
    }

    private int m_calc_distance(int from_index, int to_index, int dim)
    {
        int lower1=m_get_lower(dsrc_rects[from_index],dim);
        int upper1=m_get_upper(dsrc_rects[from_index],dim);
        int lower2=m_get_lower(dsrc_rects[to_index],dim);
        int upper2=m_get_upper(dsrc_rects[to_index],dim);
        // Gap between the two spans on this axis: y 0..100 against y 150..250 gives min(|150-100|,
        // |250-0|) = 50.
        return Math.min(Math.abs(lower2-upper1),Math.abs(upper2-lower1));
    }

    private int m_distance_to_center(c_rectangle aim_bounds, c_rectangle bounds, int dim)
    {
        int ui_center_aim=m_calc_center(aim_bounds,dim);
        int ui_center=m_calc_center(bounds,dim);
        return (ui_center-ui_center_aim);
    }

    private void m_move_rect(int index, int distance, int dim)
    {
        if (dim==0) dsrc_rects[index].m_translate(distance,0);
        else dsrc_rects[index].m_translate(0,distance);
    }

    private void m_pull_screens(Collection<Integer> from_indices, Collection<Integer> to_indices, int dim)
    {
        // Smallest gap along dim over pairs, one rectangle from each group, whose spans meet on
        // the other axis. In the 0..100 and 150..250 example, the later group is moved by -50 and
        // ends at 100..200, touching the earlier one.
        int min_dist=Integer.MAX_VALUE;
        for(int aim_index:to_indices)
        {
            Collection<Integer> overlap_indices3=m_find_overlapping(from_indices,aim_index,dim);
            for(int cur_index:overlap_indices3)
            {
                int distance=m_calc_distance(cur_index,aim_index,dim);
                min_dist=Math.min(min_dist,distance);
            }
        }
        // When no pair lines up on the other axis, the later group's bounding-box center is moved
        // onto the earlier group's along dim: centers 50 and 250 give a shift of -200.
        if (min_dist==Integer.MAX_VALUE)
        {
            c_rectangle boundbox1=m_bounding_box(from_indices);
            c_rectangle boundbox2=m_bounding_box(to_indices);
            min_dist=m_distance_to_center(boundbox1,boundbox2,dim);
        }
        // Every rectangle of the later group moves by the same amount, so its inner arrangement is
        // kept.
        for(int move_index:to_indices) m_move_rect(move_index,-min_dist,dim);
    }

    private void m_collapse(final int dim)
    {
        List<Collection<Integer>> ls_disjunct_indices_sets=m_find_overlapping(dim);
        final int swapped_dim=m_swap_dim(dim);
        Collections.sort(ls_disjunct_indices_sets,new Comparator<Collection<Integer>>()
        {
            @Override
            public int compare(Collection<Integer> group1, Collection<Integer> group2)
            {
                // The sort key is the lower edge, on the other axis, of whichever member each
                // HashSet yields first.
                int coord1=m_get_lower(dsrc_rects[group1.iterator().next()],swapped_dim);
                int coord2=m_get_lower(dsrc_rects[group2.iterator().next()],swapped_dim);
                return coord1-coord2;
            }
        });
        // Each group is measured against its predecessor's position after that predecessor has
        // already moved, so shifts accumulate down the sorted list.
        int ui_count=1;
        while (ui_count<ls_disjunct_indices_sets.size())
        {
            Collection<Integer> from_indices=ls_disjunct_indices_sets.get(ui_count-1);
            Collection<Integer> to_indices=ls_disjunct_indices_sets.get(ui_count);
            m_pull_screens(from_indices,to_indices,swapped_dim);
            ui_count++;
        }
    }

    public static void m_collapse_screens(c_rectangle[] src_rects, int sz, c_rectangle[] dst_rects)
    {
        // Rejects a null source, an sz below 1, or arrays shorter than sz; a null dst_rects throws
        // NullPointerException at dst_rects.length.
        if (src_rects==null || src_rects.length<sz || sz<1 || dst_rects.length<sz)
        {
            throw new IllegalArgumentException();
        }
        c_screen_collapser collapser=new c_screen_collapser(src_rects,sz,dst_rects);
        collapser.m_collapse(0);
        // This pass groups by x overlap on rectangles already shifted along y by the pass before,
        // and moves them along x.
        collapser.m_collapse(1);
    }

    protected c_screen_collapser(c_rectangle[] src_rects, int sz, c_rectangle[] dst_rects)
    {
        dsrc_rects=dst_rects;
        imc_sz=sz;
        for(int ui_count=0;ui_count<sz;ui_count++)
        {
            // Each source rectangle is copied, so src_rects stays unchanged and dst_rects receives
            // new objects.
            dsrc_rects[ui_count]=new c_rectangle(src_rects[ui_count]);
        }
    }

    public static boolean m_validate_monitor_layout(c_rectangle[] rects)
    {
        // A layout that c_datahelper.m_check_intersection flags fails at once.
        if (c_datahelper.m_check_intersection(rects,rects.length))
        {
            return false;
        }
        c_adjacency_matrix adm=new c_adjacency_matrix(rects.length);
        for(int ui_count1=0;ui_count1<rects.length;ui_count1++)
        {
            for(int ui_count2=0;ui_count2<rects.length;ui_count2++)
            {
                int edge=-1;
                // Links two rectangles only when they share an edge segment of positive length; a
                // rectangle of positive width is not linked to itself.
                if (rects[ui_count1].m_connected(rects[ui_count2]))
                {
                    edge=1;
                }
                adm.m_set_edge(ui_count1,ui_count2,edge);
                adm.m_set_edge(ui_count2,ui_count1,edge);
            }
        }
        Collection<Collection<Integer>> components=adm.m_strongly_connected_components();
        // Valid only when the links join everything into one group. An empty array yields no
        // groups and is invalid; a single rectangle that was not flagged above is valid.
        return (components.size()==1);
    }

    public static void m_assert_monitor_layout(c_rectangle[] rects)
    {
        if (!m_validate_monitor_layout(rects))
        {
            throw new IllegalStateException("All monitors must form a single and complete but non overlapping area: "+Arrays.toString(rects));
        }
    }
}

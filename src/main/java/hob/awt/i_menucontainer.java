package hob.awt;

/**
 * interface to get full access to menu
 */
public interface i_menucontainer extends i_menuitem
{
}

// Stand-in for eu.inloop.viewmodel.IView (AndroidViewModel library): marker of a view a view model drives.
package eu.inloop.viewmodel;

public interface IView {
}

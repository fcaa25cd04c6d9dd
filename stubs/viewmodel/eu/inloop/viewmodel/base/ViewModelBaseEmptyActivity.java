// Stand-in for eu.inloop.viewmodel.base.ViewModelBaseEmptyActivity (AndroidViewModel library): plain base activity.
package eu.inloop.viewmodel.base;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ViewModelBaseEmptyActivity extends AppCompatActivity {
}

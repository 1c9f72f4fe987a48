package fi.zenrelia.tamperefinland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsTheTreAppComponentWithTheFabricFlag() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertTrue(activity.getReactActivityDelegate() instanceof DefaultReactActivityDelegate);
    DefaultReactActivityDelegate delegate =
        (DefaultReactActivityDelegate) activity.getReactActivityDelegate();
    assertEquals("TreApp", delegate.getMainComponentName());
    assertEquals(DefaultNewArchitectureEntryPoint.fabricEnabled, delegate.isFabricEnabled());

    ViewGroup content = activity.findViewById(android.R.id.content);
    TextView root = (TextView) content.getChildAt(0);
    System.out.println("MainActivity window shows: " + root.getText());
    assertEquals("TreApp", root.getText().toString());
  }
}

/* Stand-in for Xamarin.Forms' Java activity (FormsAppCompatActivity): the plain Activity that MainActivity extends. */
package md51558244f76c53b6aeda52c8a337f2c37;

public class FormsAppCompatActivity extends android.app.Activity {
}

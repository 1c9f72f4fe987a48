package com.fenrelio.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SmartSDK.setLanguage against the config's supported languages. */
@RunWith(RobolectricTestRunner.class)
public class SetLanguageTest {

  @Rule public final SdkTestRule sdk = new SdkTestRule();

  @Test
  public void supportedLanguageIsStoredNormalisedAndUnsupportedChangesNothing() throws Exception {
    String config = SmartSDK.readAsset(sdk.context(), "fenrelio_default_config.json")
        .replace("\"defaultLanguage\": \"en\"", "\"defaultLanguage\": \"en_GB\"")
        .replace("[\"en\", \"fi\"]", "[\"en_GB\", \"fi_FI\"]");
    // before the start the call waits for the config
    SmartSDK.getInstance().setLanguage("fi_FI");
    assertNull(LanguageService.getProvider().getLabel());

    assertEquals(5, sdk.startSdk(SdkTestRule.API_KEY, sdk.config(config)));
    String key = SdkUtils.sha1(SdkTestRule.API_KEY) + "_lang";
    // the default language first, then the queued call
    assertEquals("fi", SdkPreferences.getInstance().getString(key, null));
    assertEquals("fi", LanguageService.getProvider().getLabel());

    SmartSDK.getInstance().setLanguage("en_GB");
    assertEquals("en", LanguageService.getProvider().getLabel());

    SmartSDK.getInstance().setLanguage("sv_SE");
    assertEquals("en", LanguageService.getProvider().getLabel());

    SmartSDK.getInstance().setLanguage(null);
    assertNull(LanguageService.getProvider().getLabel());
  }
}

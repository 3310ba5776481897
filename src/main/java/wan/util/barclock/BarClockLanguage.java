package wan.util.barclock;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies a chosen UI language to a context's resources. The Application subclass adds no behavior
 * of its own.
 */
public class BarClockLanguage extends Application{
    public static void setLanguage(Context ctx, int lang) {
        String deviceLanguage = Resources.getSystem().getConfiguration().locale.toString();
        // Indices match config_language_type values. Index 0 is replaced below by the device
        // locale, and 1..19 are fixed codes. A lang outside 0..19 throws
        // ArrayIndexOutOfBoundsException.
        String[] language = {  " ", 
        		               "en",        //영어 english 
    	                       "ko",        //한국어 Korean
    	                       "zh_CN",     //중국어(간체) Chinese
    	                       "zh_TW",     //중국어(번체) Traditional Chinese (ZH)
    	                       "ja",        //일본어 Japanese (JP)
    	                       "de",        //독일어 Deutsch (DE) 
    	                       "es",        //스페인어 (ES)
    	                       "fr",        //프랑스어 (FR)
    	                       "it",        //이탈리아어 (IT)
    	                       "pl",        //폴란드어 (PL)
    	                       "pt",        //포루투갈어 (PT) Portuguese
    	                       "vi",        // 베트남어 (VN) Vietnamese
    	                       "tr",        // 터키어 (TR) Turkish
    	                       "ru",        // 러시아어 (RU) Russian
    	                       "ar",        // 아랍어 (AR) Arabic
    	                       "th",        // 태국어 (TH) Thai
    	                       "in",        // 인도네시아어 (ID) Indonesian
    	                       "nl",        // 네덜란드어 (NL) Dutch
    	                       "cs"         // 체코어 (CS) Czech
    	                     };
        
        //setting language
        language[0]=deviceLanguage;
        Locale SystemLocale;
        // Codes containing "_" are split into language and region, so "zh_TW" becomes Locale("zh",
        // "TW"). The device string at index 0 is split the same way, and only its first two parts
        // are used.
        if(language[lang].contains("_") ){	
        	String[] localeCode = language[lang].split("_");
        	SystemLocale = new Locale( localeCode[0], localeCode[1]);
        }        
        else{
        	SystemLocale = new Locale( language[lang] );
        }
        // Changes both the JVM default locale and the configuration of ctx's resources.
        Locale.setDefault(SystemLocale);
        final Configuration config = ctx.getResources().getConfiguration();
        config.locale = SystemLocale;
        ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
    }
    //routines when the instance of the application is created
    @Override
    public void onCreate() {
        super.onCreate();
    }
}

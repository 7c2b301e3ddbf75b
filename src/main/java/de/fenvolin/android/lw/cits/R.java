package de.fenvolin.android.lw.cits;

public final class R {
    public static final class array {
        public static final int settings_cits_background_entries=0x7f070000;
        public static final int settings_cits_background_values=0x7f070001;
        public static final int settings_cits_cloudAmount_entries=0x7f070004;
        public static final int settings_cits_cloudAmount_values=0x7f070005;
        public static final int settings_cits_cloudSize_entries=0x7f070006;
        public static final int settings_cits_cloudSize_values=0x7f070007;
        public static final int settings_cits_cloudspeed_entries=0x7f070002;
        public static final int settings_cits_cloudspeed_values=0x7f070003;
        public static final int settings_cits_silhouette_entries=0x7f07000a;
        public static final int settings_cits_silhouette_values=0x7f07000b;
        public static final int settings_cits_sunAndMoonSize_entries=0x7f070008;
        public static final int settings_cits_sunAndMoonSize_values=0x7f070009;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int ImageView01=0x7f080001;
        public static final int LinearLayout01=0x7f080000;
        public static final int LinearLayout02=0x7f080004;
        public static final int ScrollView01=0x7f080003;
        public static final int TextView01=0x7f080002;
        public static final int starter_button=0x7f080007;
        public static final int starter_description=0x7f080005;
        public static final int starter_error=0x7f080006;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int berlin_city=0x7f050000;
        public static final int cactuses=0x7f050001;
        public static final int city_skyline=0x7f050002;
        public static final int city_skyline_white=0x7f050003;
        public static final int cloud14=0x7f050004;
        public static final int cloud16=0x7f050005;
        public static final int cloud18=0x7f050006;
        public static final int cloud3=0x7f050007;
        public static final int cloud6=0x7f050008;
        public static final int cloud9=0x7f050009;
        public static final int dolphins=0x7f05000a;
        public static final int garden_fence=0x7f05000b;
        public static final int moon=0x7f05000c;
        public static final int mountains=0x7f05000d;
        public static final int russian_city=0x7f05000e;
        public static final int scalecloud1=0x7f05000f;
        public static final int scalecloud10=0x7f050010;
        public static final int scalecloud11=0x7f050011;
        public static final int scalecloud12=0x7f050012;
        public static final int scalecloud13=0x7f050013;
        public static final int scalecloud15=0x7f050014;
        public static final int scalecloud17=0x7f050015;
        public static final int scalecloud8=0x7f050016;
        public static final int sun=0x7f050017;
        public static final int sunset=0x7f050018;
        public static final int trees=0x7f050019;
        public static final int windmill=0x7f05001a;
    }
    public static final class string {
        public static final int app_label=0x7f060002;
        public static final int app_name=0x7f060000;
        public static final int description=0x7f060001;
        public static final int settings_cits_background=0x7f06000c;
        public static final int settings_cits_background_summary=0x7f06000d;
        public static final int settings_cits_cloudAmount=0x7f060012;
        public static final int settings_cits_cloudAmount_summary=0x7f060013;
        public static final int settings_cits_cloudSize=0x7f060014;
        public static final int settings_cits_cloudSize_summary=0x7f060015;
        public static final int settings_cits_cloudspeed=0x7f060010;
        public static final int settings_cits_cloudspeed_summary=0x7f060011;
        public static final int settings_cits_copyright=0x7f06003b;
        public static final int settings_cits_copyright_summary=0x7f06003c;
        public static final int settings_cits_groupClouds=0x7f060007;
        public static final int settings_cits_groupCopyright=0x7f06000b;
        public static final int settings_cits_groupGeneral=0x7f060006;
        public static final int settings_cits_groupSilhouette=0x7f060009;
        public static final int settings_cits_groupSunAndMoon=0x7f060008;
        public static final int settings_cits_groupSunsetSunrise=0x7f06000a;
        public static final int settings_cits_latAndLon=0x7f060029;
        public static final int settings_cits_latAndLon_description=0x7f06002d;
        public static final int settings_cits_latAndLon_gpsDisabled=0x7f060032;
        public static final int settings_cits_latAndLon_gpsEnabled=0x7f060033;
        public static final int settings_cits_latAndLon_gpsRequesting=0x7f060034;
        public static final int settings_cits_latAndLon_hint=0x7f06002a;
        public static final int settings_cits_latAndLon_latitude=0x7f06002e;
        public static final int settings_cits_latAndLon_latitudeError=0x7f060030;
        public static final int settings_cits_latAndLon_loading=0x7f06002b;
        public static final int settings_cits_latAndLon_longitude=0x7f06002f;
        public static final int settings_cits_latAndLon_longitudeError=0x7f060031;
        public static final int settings_cits_latAndLon_summary=0x7f06002c;
        public static final int settings_cits_manualTimes=0x7f060035;
        public static final int settings_cits_manualTimes_description=0x7f060037;
        public static final int settings_cits_manualTimes_error=0x7f06003a;
        public static final int settings_cits_manualTimes_summary=0x7f060036;
        public static final int settings_cits_manualTimes_sunrise=0x7f060038;
        public static final int settings_cits_manualTimes_sunset=0x7f060039;
        public static final int settings_cits_moveWhenSlide=0x7f06000e;
        public static final int settings_cits_moveWhenSlide_summary=0x7f06000f;
        public static final int settings_cits_movementArea_hint=0x7f060018;
        public static final int settings_cits_movementArea_summary=0x7f060017;
        public static final int settings_cits_movementArea_title=0x7f060016;
        public static final int settings_cits_silhouette=0x7f060020;
        public static final int settings_cits_silhouetteBehindClouds=0x7f060025;
        public static final int settings_cits_silhouetteBehindClouds_summary=0x7f060026;
        public static final int settings_cits_silhouetteOffset=0x7f060022;
        public static final int settings_cits_silhouetteOffset_current=0x7f060024;
        public static final int settings_cits_silhouetteOffset_summary=0x7f060023;
        public static final int settings_cits_silhouette_summary=0x7f060021;
        public static final int settings_cits_sunAndMoon=0x7f060019;
        public static final int settings_cits_sunAndMoonSize=0x7f06001b;
        public static final int settings_cits_sunAndMoonSize_summary=0x7f06001c;
        public static final int settings_cits_sunAndMoon_summary=0x7f06001a;
        public static final int settings_cits_sunandmoonposition_hint=0x7f06001f;
        public static final int settings_cits_sunandmoonposition_summary=0x7f06001e;
        public static final int settings_cits_sunandmoonposition_title=0x7f06001d;
        public static final int settings_cits_useSunSetCalculations=0x7f060027;
        public static final int settings_cits_useSunSetCalculations_summary=0x7f060028;
        public static final int starter_button=0x7f060005;
        public static final int starter_description=0x7f060003;
        public static final int starter_error=0x7f060004;
    }
    public static final class xml {
        public static final int cits_setting=0x7f040000;
        public static final int citswp=0x7f040001;
    }
}

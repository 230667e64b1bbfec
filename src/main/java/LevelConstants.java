/**
 * Shared constants for the trigger system, inherited by implementing classes such as
 * TriggerManager. The triggerClassNames table maps each numeric trigger type stored in the map
 * data to the class name that TriggerManager.loadTriggers instantiates by reflection, and the
 * TRIGGER_TYPE_n constants name those same indices. As interface fields, all values are implicitly
 * public, static and final, so implementers read them without qualification.
 */
interface LevelConstants {

    /**
     * Numeric parameters that get no further meaning here. Since they are compile-time constants,
     * Java inlines them into every class that reads them, so changing a value means recompiling
     * those classes too, not just this interface.
     */
    int PARAM_INT_1 = 110;
    int PARAM_INT_2 = 13;
    double PARAM_DBL_1 = 0.125;
    int PARAM_INT_3 = 320;
    int PARAM_INT_4 = 224;
    int PARAM_INT_5 = 50;
    int PARAM_INT_6 = 256;
    int PARAM_INT_7 = 4;
    int PARAM_INT_8 = 32;
    double PARAM_DBL_2 = 162.5;
    double PARAM_DBL_3 = 300.0;
    double PARAM_DBL_4 = 250.0;
    double PARAM_DBL_5 = 200.0;
    double PARAM_DBL_6 = 100.0;
    double PARAM_DBL_7 = 0.0;
    double PARAM_DBL_8 = 25.0;
    double PARAM_DBL_9 = 4.0;
    double PARAM_DBL_10 = 50.0;
    /**
     * PARAM_DBL_11 through PARAM_DBL_20 are all negative, and several share a value (11 and 12, 13
     * and 18, 14 and 20). They stay separate names, so retuning one leaves its twin unchanged.
     */
    double PARAM_DBL_11 = -15.0;
    double PARAM_DBL_12 = -15.0;
    double PARAM_DBL_13 = -10.0;
    double PARAM_DBL_14 = -20.0;
    double PARAM_DBL_15 = -0.75;
    double PARAM_DBL_16 = -0.25;
    double PARAM_DBL_17 = -2.5;
    double PARAM_DBL_18 = -10.0;
    double PARAM_DBL_19 = -30.0;
    double PARAM_DBL_20 = -20.0;

    /**
     * Indexed by the type code in each map trigger entry. loadTriggers instantiates only types
     * below the array length whose name does not start with '-', and passes the bare name to
     * Class.forName. Each such class must therefore exist under exactly that name, be a Trigger,
     * and have an accessible no-argument constructor. Slot 0 and every dash-prefixed name are
     * never instantiated, but their entries stay in the map data, where countTriggersOfType,
     * getTileType and findNearestTiles still see them. Because map data stores these indices, new
     * names must be appended rather than inserted, or existing codes would load different classes.
     */
    String triggerClassNames[] = {
            "-- Unused --",             //0
            "Trigger_Start1",           //1
            "Trigger_Start2",           //2
            "-Trigger_Start3",          //3
            "-Trigger_Start4",          //4
            "-Trigger_Start5",          //5
            "Trigger_Restart1",         //6
            "Trigger_Restart2",         //7
            "-Trigger_Restart3",        //8
            "-Trigger_Restart4",        //9
            "-Trigger_Restart5",        //10
            "-Trigger_Health",          //11
            "-Trigger_Smoke",           //12
            "-Trigger_InvisibleWall",   //13
            "-Trigger_DisableLayer5",   //14
            "-Trigger_DisableLayer2",   //15
            "-Trigger_DisableLayer1",   //16
            "-Trigger_EnableLayer5",    //17
            "-Trigger_EnableLayer2",    //18
            "-Trigger_EnableLayer1",    //19
            "-Trigger_GearLayer5",      //20
            "-Trigger_GearLayer2",      //21
            "-Trigger_GearLayer1",      //22
            "Trigger_LiftAStart",       //23
            "-Trigger_LiftAStop",       //24
            "Trigger_LiftBStart",       //25
            "-Trigger_LiftBStop",       //26
            "Trigger_LiftCStart",       //27
            "-Trigger_LiftCStop",       //28
            "Trigger_LiftDStart",       //29
            "-Trigger_LiftDStop",       //30
            "Trigger_ButtonA",          //31
            "Trigger_ButtonB",          //32
            "-Trigger_ButtonC",         //33
            "-Trigger_ButtonD",         //34
            "-Trigger_ButtonE",         //35
            "-Trigger_ButtonF",         //36
            "Trigger_PodStart",         //37
            "-Trigger_PodStop",         //38
            "Trigger_LaserA",           //39
            "Trigger_BoxA",             //40
            "Trigger_Jumper",           //41
            "-Trigger_JumperStop",      //42
            "Trigger_Death",            //43
            "-Trigger_DeathStop",       //44
            "Trigger_MinisRelease",     //45
            "Trigger_SojleB",           //46
            "Trigger_SojleA",           //47
            "Trigger_PowerUpR",         //48
            "Trigger_PowerUpG",         //49
            "Trigger_PowerUpB",         //50
            "Trigger_LemA",             //51
            "Trigger_LevelExitDown",    //52
            "-Trigger_LevelExitDownStop",//53
            "Trigger_DoorStop",         //54
            "Trigger_Minis_Nozzle_B",   //55
            "Trigger_Pain",             //56
            "-Trigger_PainStop",        //57
            "Trigger_Truck",            //58
            "-Trigger_TruckStop",       //59
            "Trigger_PowerUpVacuum",    //60
            "Trigger_Thrower",          //61
            "-Trigger_ThrowerStopRight",//62
            "-Trigger_ThrowerStopDown", //63
            "Trigger_Trampolin",        //64
            "Trigger_FloatForm",        //65
            "-Trigger_FloatFormStop",   //66
            "Trigger_FloatFormVert",    //67
            "-Trigger_FloatFormVert",   //68
            "Trigger_Minis_Nozzle_C",   //69
            "Trigger_LavaA",            //70
            "Trigger_LavaB",            //71
            "Trigger_LavaC",            //72
            "Trigger_LavaD",            //73
            "Trigger_LavaE",            //74
            "-Zpos_1",                  //75
            "-Zpos_2",                  //76
            "-Zpos_3",                  //77
            "-Zpos_4",                  //78
            "Trigger_LavaBlop",         //79
            "-Trigger_LavaBlopRightStop",//80
            "-Trigger_LavaBlopDownStop",//81
            "Trigger_Rotator",          //82
            "Trigger_Minis",            //83
            "Trigger_MinisMission",     //84
            "-Trigger_MinisWaypoint",   //85
            "-Trigger_Minis_Nozzle_D",  //86
            "Trigger_WaterLock",        //87
            "Trigger_MinisBoss",        //88
            "-Trigger_MinisBossRightStop",//89
            "-Trigger_MinisBossDownStop",//90
            "Trigger_ExtraLife"         //91
    };


    /**
     * Each TRIGGER_TYPE_n equals n, the index of its entry in triggerClassNames; for example,
     * TRIGGER_TYPE_41 is 41, the slot holding "Trigger_Jumper". The constants cover indices 1 to
     * 91, so slot 0 has no name here. A class name appended to the table calls for a matching
     * constant here to keep the two in step.
     */
    int TRIGGER_TYPE_1  = 1;
    int TRIGGER_TYPE_2  = 2;
    int TRIGGER_TYPE_3  = 3;
    int TRIGGER_TYPE_4  = 4;
    int TRIGGER_TYPE_5  = 5;
    int TRIGGER_TYPE_6  = 6;
    int TRIGGER_TYPE_7  = 7;
    int TRIGGER_TYPE_8  = 8;
    int TRIGGER_TYPE_9  = 9;
    int TRIGGER_TYPE_10 = 10;
    int TRIGGER_TYPE_11 = 11;
    int TRIGGER_TYPE_12 = 12;
    int TRIGGER_TYPE_13 = 13;
    int TRIGGER_TYPE_14 = 14;
    int TRIGGER_TYPE_15 = 15;
    int TRIGGER_TYPE_16 = 16;
    int TRIGGER_TYPE_17 = 17;
    int TRIGGER_TYPE_18 = 18;
    int TRIGGER_TYPE_19 = 19;
    int TRIGGER_TYPE_20 = 20;
    int TRIGGER_TYPE_21 = 21;
    int TRIGGER_TYPE_22 = 22;
    int TRIGGER_TYPE_23 = 23;
    int TRIGGER_TYPE_24 = 24;
    int TRIGGER_TYPE_25 = 25;
    int TRIGGER_TYPE_26 = 26;
    int TRIGGER_TYPE_27 = 27;
    int TRIGGER_TYPE_28 = 28;
    int TRIGGER_TYPE_29 = 29;
    int TRIGGER_TYPE_30 = 30;
    int TRIGGER_TYPE_31 = 31;
    int TRIGGER_TYPE_32 = 32;
    int TRIGGER_TYPE_33 = 33;
    int TRIGGER_TYPE_34 = 34;
    int TRIGGER_TYPE_35 = 35;
    int TRIGGER_TYPE_36 = 36;
    int TRIGGER_TYPE_37 = 37;
    int TRIGGER_TYPE_38 = 38;
    int TRIGGER_TYPE_39 = 39;
    int TRIGGER_TYPE_40 = 40;
    int TRIGGER_TYPE_41 = 41;
    int TRIGGER_TYPE_42 = 42;
    int TRIGGER_TYPE_43 = 43;
    int TRIGGER_TYPE_44 = 44;
    int TRIGGER_TYPE_45 = 45;
    int TRIGGER_TYPE_46 = 46;
    int TRIGGER_TYPE_47 = 47;
    int TRIGGER_TYPE_48 = 48;
    int TRIGGER_TYPE_49 = 49;
    int TRIGGER_TYPE_50 = 50;
    int TRIGGER_TYPE_51 = 51;
    int TRIGGER_TYPE_52 = 52;
    int TRIGGER_TYPE_53 = 53;
    int TRIGGER_TYPE_54 = 54;
    int TRIGGER_TYPE_55 = 55;
    int TRIGGER_TYPE_56 = 56;
    int TRIGGER_TYPE_57 = 57;
    int TRIGGER_TYPE_58 = 58;
    int TRIGGER_TYPE_59 = 59;
    int TRIGGER_TYPE_60 = 60;
    int TRIGGER_TYPE_61 = 61;
    int TRIGGER_TYPE_62 = 62;
    int TRIGGER_TYPE_63 = 63;
    int TRIGGER_TYPE_64 = 64;
    int TRIGGER_TYPE_65 = 65;
    int TRIGGER_TYPE_66 = 66;
    int TRIGGER_TYPE_67 = 67;
    int TRIGGER_TYPE_68 = 68;
    int TRIGGER_TYPE_69 = 69;
    int TRIGGER_TYPE_70 = 70;
    int TRIGGER_TYPE_71 = 71;
    int TRIGGER_TYPE_72 = 72;
    int TRIGGER_TYPE_73 = 73;
    int TRIGGER_TYPE_74 = 74;
    int TRIGGER_TYPE_75 = 75;
    int TRIGGER_TYPE_76 = 76;
    int TRIGGER_TYPE_77 = 77;
    int TRIGGER_TYPE_78 = 78;
    int TRIGGER_TYPE_79 = 79;
    int TRIGGER_TYPE_80 = 80;
    int TRIGGER_TYPE_81 = 81;
    int TRIGGER_TYPE_82 = 82;
    int TRIGGER_TYPE_83 = 83;
    int TRIGGER_TYPE_84 = 84;
    int TRIGGER_TYPE_85 = 85;
    int TRIGGER_TYPE_86 = 86;
    int TRIGGER_TYPE_87 = 87;
    int TRIGGER_TYPE_88 = 88;
    int TRIGGER_TYPE_89 = 89;
    int TRIGGER_TYPE_90 = 90;
    int TRIGGER_TYPE_91 = 91;


}

package com.sellanex.operalinksync;

public final class R {
    public static final class array {
        public static final int layoutGroupSource=0x7f060004;
        public static final int preferenceConflictActionEntries=0x7f060002;
        public static final int preferenceConflictActionEntryValues=0x7f060003;
        public static final int preferenceFrequencyEntries=0x7f060000;
        public static final int preferenceFrequencyEntryValues=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_menu_close_clear_cancel=0x7f020000;
        public static final int ic_menu_mark=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int status_authenticationfailed=0x7f020003;
        public static final int status_configurationerror=0x7f020004;
        public static final int status_connectionfailed=0x7f020005;
        public static final int status_ok=0x7f020006;
        public static final int status_unexpectedresponse=0x7f020007;
        public static final int title_bar=0x7f020008;
    }
    public static final class id {
        public static final int buttonApply=0x7f080004;
        public static final int buttonPreview=0x7f08000d;
        public static final int checkBoxChecked=0x7f080009;
        public static final int checkBoxLinkToLocal=0x7f08000c;
        public static final int checkBoxLocalToLink=0x7f08000b;
        public static final int codeEdit=0x7f080001;
        public static final int imageViewIcon=0x7f08000e;
        public static final int menuSelectAll=0x7f080013;
        public static final int menuSelectNone=0x7f080014;
        public static final int okButton=0x7f080002;
        public static final int textViewCleanup=0x7f08000a;
        public static final int textViewErrorMessage=0x7f080010;
        public static final int textViewGroup=0x7f080005;
        public static final int textViewStatus=0x7f08000f;
        public static final int textViewSubTitle=0x7f080012;
        public static final int textViewTime=0x7f080011;
        public static final int textViewTitle=0x7f080007;
        public static final int textViewURL=0x7f080008;
        public static final int title=0x7f080003;
        public static final int viewStubGroup=0x7f080006;
        public static final int webViewOAuth=0x7f080000;
    }
    public static final class layout {
        public static final int account=0x7f030000;
        public static final int authenticate=0x7f030001;
        public static final int cleanuppreview=0x7f030002;
        public static final int cleanuppreviewgroup=0x7f030003;
        public static final int cleanuppreviewitem=0x7f030004;
        public static final int cleanupsettings=0x7f030005;
        public static final int status=0x7f030006;
        public static final int statusentry=0x7f030007;
        public static final int title=0x7f030008;
    }
    public static final class menu {
        public static final int cleanuppreview=0x7f070000;
    }
    public static final class string {
        public static final int appName=0x7f050000;
        public static final int syncAdapterUserName=0x7f050001;
        public static final int syncReceiverLabel=0x7f050002;
        public static final int dialogMessageRequestProgress=0x7f050003;
        public static final int dialogMessageRequestError=0x7f050004;
        public static final int dialogMessageAccessProgress=0x7f050005;
        public static final int dialogMessageAccessError=0x7f050006;
        public static final int dialogMessageFoldersProgress=0x7f050007;
        public static final int dialogMessageFoldersError=0x7f050008;
        public static final int layoutLabelAuthHelp=0x7f050009;
        public static final int layoutLabelCode=0x7f05000a;
        public static final int providerBookmarks=0x7f05000b;
        public static final int categoryGeneralSettings=0x7f05000c;
        public static final int preferenceAccountSettings=0x7f05000d;
        public static final int preferenceAccountSettingsSummary=0x7f05000e;
        public static final int preferenceSyncStatus=0x7f05000f;
        public static final int preferenceSyncStatusSummary=0x7f050010;
        public static final int categorySyncSettings=0x7f050011;
        public static final int categoryTools=0x7f050012;
        public static final int preferenceSelectFolder=0x7f050013;
        public static final int preferenceSelectFolderSummary=0x7f050014;
        public static final int preferenceFrequency=0x7f050015;
        public static final int preferenceMonitorBookmarks=0x7f050016;
        public static final int preferenceMonitorBookmarksSummaryOn=0x7f050017;
        public static final int preferenceMonitorBookmarksSummaryOff=0x7f050018;
        public static final int preferenceSyncLinkToLocal=0x7f050019;
        public static final int preferenceSyncLinkToLocalSummaryOn=0x7f05001a;
        public static final int preferenceSyncLinkToLocalSummaryOff=0x7f05001b;
        public static final int preferenceDeleteLink=0x7f05001c;
        public static final int preferenceDeleteLinkSummaryOn=0x7f05001d;
        public static final int preferenceDeleteLinkSummaryOff=0x7f05001e;
        public static final int preferenceSyncLocalToLink=0x7f05001f;
        public static final int preferenceSyncLocalToLinkSummaryOn=0x7f050020;
        public static final int preferenceSyncLocalToLinkSummaryOff=0x7f050021;
        public static final int preferenceDeleteLocal=0x7f050022;
        public static final int preferenceDeleteLocalSummaryOn=0x7f050023;
        public static final int preferenceDeleteLocalSummaryOff=0x7f050024;
        public static final int preferenceConflictAction=0x7f050025;
        public static final int preferenceConflictActionSummary=0x7f050026;
        public static final int preferenceOpenLink=0x7f050027;
        public static final int preferenceOpenLinkSummary=0x7f050028;
        public static final int preferenceGrants=0x7f050029;
        public static final int preferenceGrantsSummary=0x7f05002a;
        public static final int preferenceCleanup=0x7f05002b;
        public static final int preferenceCleanupSummary=0x7f05002c;
        public static final int preferenceSelectFolderNone=0x7f05002d;
        public static final int dialogItemSelectRootFolder=0x7f05002e;
        public static final int layoutLabelCleanupTitle=0x7f05002f;
        public static final int layoutLabelCleanup=0x7f050030;
        public static final int layoutCheckBoxLinkToLocal=0x7f050031;
        public static final int layoutCheckBoxLocalToLink=0x7f050032;
        public static final int layoutButtonPreview=0x7f050033;
        public static final int layoutLabelCleanupNoEntries=0x7f050034;
        public static final int layoutButtonApply=0x7f050035;
        public static final int menuSelectAll=0x7f050036;
        public static final int menuSelectNone=0x7f050037;
        public static final int dialogMessageCleanupLoadingProgress=0x7f050038;
        public static final int dialogMessageCleanupApplyingProgress=0x7f050039;
        public static final int dialogMessageDisableSync=0x7f05003a;
        public static final int yes=0x7f05003b;
        public static final int no=0x7f05003c;
        public static final int cancel=0x7f05003d;
        public static final int layoutLabelStatus=0x7f05003e;
        public static final int layoutLabelStatusNoEntries=0x7f05003f;
        public static final int statusOK=0x7f050040;
        public static final int statusConnectionFailed=0x7f050041;
        public static final int statusAuthenticationFailed=0x7f050042;
        public static final int statusUnexpectedResponse=0x7f050043;
        public static final int statusConfigurationError=0x7f050044;
        public static final int errorMessageConfigurationNoFolder=0x7f050045;
        public static final int errorMessageConfigurationNoSync=0x7f050046;
        public static final int errorMessageNoBrowserProvider=0x7f050047;
        public static final int statusNumEntries=0x7f050048;
        public static final int statusNumInserts=0x7f050049;
        public static final int statusNumDeletes=0x7f05004a;
        public static final int statusNumUpdates=0x7f05004b;
    }
    public static final class xml {
        public static final int accountpreferences=0x7f040000;
        public static final int authenticator=0x7f040001;
        public static final int syncadapter=0x7f040002;
        public static final int syncpreferences=0x7f040003;
    }
}

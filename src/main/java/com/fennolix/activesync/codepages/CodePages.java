/*
 * Lists the tag names of the ActiveSync WBXML vocabulary, one nested enum per code page, and the
 * order of the constants is the token table that CodePageHelper indexes by id. Nothing here is
 * computed: a name's position alone decides which token it answers to. Inserting, removing or
 * reordering a constant shifts every later token on that page, and tags then decode under the
 * wrong name. Names repeat across pages (Body, Status, Categories), and CodePageHelper returns
 * only the bare name, so the page cannot be recovered from a name alone.
 */
package com.fennolix.activesync.codepages;

/**
 * ActiveSync WBXML code pages (MS-ASWBXML). A constant's ordinal is its tag token; unusedNN fill
 * the global tokens 00-04 and the gaps so that the parser skips them.
 */
public final class CodePages
{
  /** Page 0. */
  public enum AirSync
  {
    /**
     * The five leading placeholders take ordinals 0 to 4, so Sync lands on 5. CodePageHelper
     * refuses ids below 5 before it indexes, so these names are never returned.
     */
    unused00, unused01, unused02, unused03, unused04, Sync, Responses, Add, Change, Delete, Fetch, SyncKey,
    ClientId, ServerId, Status, Collection, Class, Version, CollectionId, GetChanges, MoreAvailable,
    WindowSize, Commands, Options, FilterType, Truncation, RTFTruncation, Conflict, Collections,
    ApplicationData, DeletesAsMoves, NotifyGUID, Supported, SoftDelete, MIMESupport, MIMETruncation, Wait,
    /**
     * HeartbeatInterval is ordinal 41, so a token id from 42 to 63 on this page is refused as past
     * the table.
     */
    Limit, Partial, ConversationMode, MaxItems, HeartbeatInterval
  }

  /** Page 1. */
  public enum Contacts
  {
    unused00, unused01, unused02, unused03, unused04, Anniversary, AssistantName, AssistantTelephoneNumber,
    Birthday, Body, BodySize, BodyTruncated, Business2TelephoneNumber, BusinessAddressCity,
    BusinessAddressCountry, BusinessAddressPostalCode, BusinessAddressState, BusinessAddressStreet,
    BusinessFaxNumber, BusinessTelephoneNumber, CarTelephoneNumber, Categories, Category, Children, Child,
    CompanyName, Department, Email1Address, Email2Address, Email3Address, FileAs, FirstName,
    Home2TelephoneNumber, HomeAddressCity, HomeAddressCountry, HomeAddressPostalCode, HomeAddressState,
    HomeAddressStreet, HomeFaxNumber, HomeTelephoneNumber, JobTitle, LastName, MiddleName,
    MobileTelephoneNumber, OfficeLocation, OtherAddressCity, OtherAddressCountry, OtherAddressPostalCode,
    OtherAddressState, OtherAddressStreet, PagerNumber, RadioTelephoneNumber, Spouse, Suffix, Title,
    /**
     * WeightedRank is ordinal 62 (0x3E); only id 0x3F is left before the six-bit limit on a tag
     * id.
     */
    Webpage, YomiCompanyName, YomiFirstName, YomiLastName, CompressedRTF, Picture, Alias, WeightedRank
  }

  /** Page 2. */
  public enum Email
  {
    unused00, unused01, unused02, unused03, unused04, Attachment, Attachments, AttName, AttSize, Att0Id,
    AttMethod, AttRemoved, Body, BodySize, BodyTruncated, DateReceived, DisplayName, DisplayTo, Importance,
    MessageClass, Subject, Read, To, CC, From, ReplyTo, AllDayEvent, Categories, Category, DTStamp,
    EndTime, InstanceType, BusyStatus, Location, MeetingRequest, Organizer, RecurrenceId, Reminder,
    ResponseRequested, Recurrences, Recurrence, Recurrence_Type, Recurrence_Until, Recurrence_Occurrences,
    Recurrence_Interval, Recurrence_DayOfWeek, Recurrence_DayOfMonth, Recurrence_WeekOfMonth,
    Recurrence_MonthOfYear, StartTime, Sensitivity, TimeZone, GlobalObjId, ThreadTopic, MIMEData,
    MIMETruncated, MIMESize, InternetCPID, Flag, FlagStatus, ContentClass, FlagType, CompleteTime,
    /**
     * DisallowNewTimeProposal is ordinal 63 (0x3F), the largest id a token can carry, so token
     * 0x7F opens it. A constant added after it could never be decoded.
     */
    DisallowNewTimeProposal
  }

  /** Page 4. */
  public enum Calendar
  {
    unused00, unused01, unused02, unused03, unused04, TimeZone, AllDayEvent, Attendees, Attendee,
    Attendee_Email, Attendee_Name, Body, BodyTruncated, BusyStatus, Categories, Category, Compressed_RTF,
    DTStamp, EndTime, Exception, Exceptions, Exception_IsDeleted, Exception_StartTime, Location,
    MeetingStatus, Organizer_Email, Organizer_Name, Recurrence, Recurrence_Type, Recurrence_Until,
    Recurrence_Occurrences, Recurrence_Interval, Recurrence_DayOfWeek, Recurrence_DayOfMonth,
    Recurrence_WeekOfMonth, Recurrence_MonthOfYear, Reminder_MinsBefore, Sensitivity, Subject, StartTime,
    /**
     * unused2B to unused32 fill ordinals 0x2B to 0x32, so DisallowNewTimeProposal lands on 0x33.
     * CodePageHelper itself returns the placeholder name for a token in that range, since it
     * refuses only ids below 5 and ids past the end.
     */
    UID, Attendee_Status, Attendee_Type, unused2B, unused2C, unused2D, unused2E, unused2F, unused30,
    unused31, unused32, DisallowNewTimeProposal, ResponseRequested, AppointmentReplyTime, ResponseType,
    CalendarType, IsLeapMonth, FirstDayOfWeek, OnlineMeetingConfLink, OnlineMeetingExternalLink, ClientUid
  }

  /** Page 5. */
  public enum Move
  {
    /**
     * Move is both this enum's name and its ordinal-6 constant. Only name() is used, so the two
     * never clash.
     */
    unused00, unused01, unused02, unused03, unused04, MoveItems, Move, SrcMsgId, SrcFldId, DstFldId,
    Response, Status, DstMsgId
  }

  /** Page 6. */
  public enum GetItemEstimate
  {
    unused00, unused01, unused02, unused03, unused04, GetItemEstimate, Version, Collections, Collection,
    Class, CollectionId, DateTime, Estimate, Response, Status
  }

  /** Page 7. */
  public enum FolderHierarchy
  {
    /**
     * The page runs from ordinal 5 to 24 with no gaps, ending at Version, so every id up to 0x18
     * has a real name.
     */
    unused00, unused01, unused02, unused03, unused04, Folders, Folder, DisplayName, ServerId, ParentId,
    Type, Response, Status, ContentClass, Changes, Add, Delete, Update, SyncKey, FolderCreate,
    FolderDelete, FolderUpdate, FolderSync, Count, Version
  }

  /** Page 8. */
  public enum MeetingResponse
  {
    unused00, unused01, unused02, unused03, unused04, CalendarId, CollectionId, MeetingResponse, RequestId,
    /**
     * unused0F keeps ordinal 15 empty so that ProposedStartTime is 0x10 and SendResponse is 0x12.
     */
    Request, Result, Status, UserResponse, Version, InstanceId, unused0F, ProposedStartTime,
    ProposedEndTime, SendResponse
  }

  /** Page 9. */
  public enum Tasks
  {
    /**
     * Body is ordinal 5 here but 12 on the Email page. The same name is a different token on each
     * page, which is why a page switch must reach setCodePage before the next pushTag.
     */
    unused00, unused01, unused02, unused03, unused04, Body, BodySize, BodyTruncated, Categories, Category,
    Complete, DateCompleted, DueDate, UTCDueDate, Importance, Recurrence, RecurrenceType, RecurrenceStart,
    RecurrenceUntil, RecurrenceOccurrences, RecurrenceInterval, RecurrenceDayOfMonth, RecurrenceDayOfWeek,
    RecurrenceWeekOfMonth, RecurrenceMonthOfYear, RecurrenceRegenerate, RecurrenceDeadOccur, ReminderSet,
    ReminderTime, Sensitivity, StartDate, UTCStartDate, Subject, CompressedRTF, OrdinalDate,
    SubOrdinalDate, CalendarType, IsLeapMonth, FirstDayOfWeek
  }

  /** Page 10. */
  public enum ResolveRecipients
  {
    /**
     * The constants run without gaps to MaxPictures at ordinal 29, so ids 30 to 63 are refused on
     * this page.
     */
    unused00, unused01, unused02, unused03, unused04, ResolveRecipients, Response, Status, Type, Recipient,
    DisplayName, EmailAddress, Certificates, Certificate, MiniCertificate, Options, To,
    CertificateRetrieval, RecipientCount, MaxCertificates, MaxAmbiguousRecipients, CertificateCount,
    Availability, StartTime, EndTime, MergedFreeBusy, Picture, MaxSize, Data, MaxPictures
  }

  /** Page 11. */
  public enum ValidateCert
  {
    unused00, unused01, unused02, unused03, unused04, ValidateCert, Certificates, Certificate,
    CertificateChain, CheckCRL, Status
  }

  /** Page 12. */
  public enum Contacts2
  {
    unused00, unused01, unused02, unused03, unused04, CustomerId, GovernmentId, IMAddress, IMAddress2,
    IMAddress3, ManagerName, CompanyMainPhone, AccountName, NickName, MMS
  }

  /** Page 13. */
  public enum Ping
  {
    /**
     * Example: token 0x47 is Status (id 7) with content and is pushed; 0x07 returns Status without
     * pushing.
     */
    unused00, unused01, unused02, unused03, unused04, Ping, AutdState, Status, HeartbeatInterval, Folders,
    Folder, Id, Class, MaxFolders
  }

  /** Page 14. */
  public enum Provision
  {
    /**
     * At 60 constants this is the longest page. AccountOnlyRemoteWipe sits at ordinal 59 (0x3B),
     * so only ids 60 to 63 remain unused before the six-bit limit.
     */
    unused00, unused01, unused02, unused03, unused04, Provision, Policies, Policy, PolicyType, PolicyKey,
    Data, Status, RemoteWipe, EASProvisionDoc, DevicePasswordEnabled, AlphanumericDevicePasswordRequired,
    DeviceEncryptionEnabled, PasswordRecoveryEnabled, DocumentBrowseEnabled, AttachmentsEnabled,
    MinDevicePasswordLength, MaxInactivityTimeDeviceLock, MaxDevicePasswordFailedAttempts,
    MaxAttachmentSize, AllowSimpleDevicePassword, DevicePasswordExpiration, DevicePasswordHistory,
    AllowStorageCard, AllowCamera, RequireDeviceEncryption, AllowUnsignedApplications,
    AllowUnsignedInstallationPackages, MinDevicePasswordComplexCharacters, AllowWiFi, AllowTextMessaging,
    AllowPOPIMAPEmail, AllowBluetooth, AllowIrDA, RequireManualSyncWhenRoaming, AllowDesktopSync,
    MaxCalendarAgeFilter, AllowHTMLEmail, MaxEmailAgeFilter, MaxEmailBodyTruncationSize,
    MaxEmailHTMLBodyTruncationSize, RequireSignedSMIMEMessages, RequireEncryptedSMIMEMessages,
    RequireSignedSMIMEAlgorithm, RequireEncryptionSMIMEAlgorithm, AllowSMIMEEncryptionAlgorithmNegotiation,
    AllowSMIMESoftCerts, AllowBrowser, AllowConsumerEmail, AllowRemoteDesktop, AllowInternetSharing,
    UnapprovedInROMApplicationList, ApplicationName, ApprovedApplicationList, Hash, AccountOnlyRemoteWipe
  }

  /** Page 15. */
  public enum Search
  {
    /**
     * unused06 and unused16 hold ordinals 6 and 0x16, so Store stays at 7 and DeepTraversal at
     * 0x17.
     */
    unused00, unused01, unused02, unused03, unused04, Search, unused06, Store, Name, Query, Options, Range,
    Status, Response, Result, Properties, Total, EqualTo, Value, And, Or, FreeText, unused16,
    DeepTraversal, LongId, RebuildResults, LessThan, GreaterThan, Schema, Supported, UserName, Password,
    ConversationId, Picture, MaxSize, MaxPictures
  }

  /** Page 16. */
  public enum GAL
  {
    unused00, unused01, unused02, unused03, unused04, DisplayName, Phone, Office, Title, Company, Alias,
    FirstName, LastName, HomePhone, MobilePhone, EmailAddress, Picture, Status, Data
  }

  /** Page 17. */
  public enum AirSyncBase
  {
    /**
     * unused09 holds ordinal 9, so Body is 0x0A and Data 0x0B.
     */
    unused00, unused01, unused02, unused03, unused04, BodyPreference, Type, TruncationSize, AllOrNone,
    unused09, Body, Data, EstimatedDataSize, Truncated, Attachments, Attachment, DisplayName,
    FileReference, Method, ContentId, ContentLocation, IsInline, NativeBodyType, ContentType, Preview,
    BodyPartPreference, BodyPart, Status, Add, Delete, ClientId, Content, Location, Annotation, Street,
    City, State, Country, PostalCode, Latitude, Longitude, Accuracy, Altitude, AltitudeAccuracy,
    LocationUri, InstanceId
  }

  /** Page 18. */
  public enum Settings
  {
    unused00, unused01, unused02, unused03, unused04, Settings, Status, Get, Set, Oof, OofState, StartTime,
    EndTime, OofMessage, AppliesToInternal, AppliesToExternalKnown, AppliesToExternalUnknown, Enabled,
    ReplyMessage, BodyType, DevicePassword, Password, DeviceInformaton, Model, IMEI, FriendlyName, OS,
    OSLanguage, PhoneNumber, UserInformation, EmailAddresses, SmtpAddress, UserAgent, EnableOutboundSMS,
    MobileOperator, PrimarySmtpAddress, Accounts, Account, AccountId, AccountName, UserDisplayName,
    /**
     * unused2A holds 0x2A between SendDisabled (0x29) and RightsManagementInformation (0x2B).
     */
    SendDisabled, unused2A, RightsManagementInformation
  }

  /** Page 20. */
  public enum ItemOperations
  {
    /**
     * ItemOperations has no gaps from ordinal 5 to MoveAlways at 25.
     */
    unused00, unused01, unused02, unused03, unused04, ItemOperations, Fetch, Store, Options, Range, Total,
    Properties, Data, Status, Response, Version, Schema, Part, EmptyFolderContents, DeleteSubFolders,
    UserName, Password, Move, DstFldId, ConversationId, MoveAlways
  }

  /** Page 21. */
  public enum ComposeMail
  {
    unused00, unused01, unused02, unused03, unused04, SendMail, SmartForward, SmartReply, SaveInSentItems,
    /**
     * unused0A and unused14 hold ordinals 10 and 20, so Source stays at 0x0B and Forwardees at
     * 0x15.
     */
    ReplaceMime, unused0A, Source, FolderId, ItemId, LongId, InstanceId, MIME, ClientId, Status, AccountId,
    unused14, Forwardees, Forwardee, ForwardeeName, ForwardeeEmail
  }

  /** Page 22. */
  public enum Email2
  {
    unused00, unused01, unused02, unused03, unused04, UmCallerID, UmUserNotes, UmAttDuration, UmAttOrder,
    ConversationId, ConversationIndex, LastVerbExecuted, LastVerbExecutionTime, ReceivedAsBcc, Sender,
    /**
     * unused14 holds 0x14 between MeetingMessageType (0x13) and IsDraft (0x15).
     */
    CalendarType, IsLeapMonth, AccountId, FirstDayOfWeek, MeetingMessageType, unused14, IsDraft, BCC, Send
  }

  /** Page 23. */
  public enum Notes
  {
    /**
     * Only five named tags, ordinals 5 to 9, so any token id of 10 or more on page 23 is refused.
     */
    unused00, unused01, unused02, unused03, unused04, Subject, MessageClass, LastModifiedDate, Categories,
    Category
  }

  /** Page 24. */
  public enum RightsManagement
  {
    /**
     * This is the table for page 24, the last slot in CodePageHelper's array. A page 25 would need
     * both an enum here and a new entry there.
     */
    unused00, unused01, unused02, unused03, unused04, RightsManagementSupport, RightsManagementTemplates,
    RightsManagementTemplate, RightsManagementLicense, EditAllowed, ReplyAllowed, ReplyAllAllowed,
    ForwardAllowed, ModifyRecipientsAllowed, ExtractAllowed, PrintAllowed, ExportAllowed,
    ProgrammaticAccessAllowed, Owner, ContentExpiryDate, TemplateID, TemplateName, TemplateDescription,
    ContentOwner, RemoveRightsManagementProtection
  }
}

/*
 * Enumerates two-letter country codes, and each constant carries a fixed EU-membership flag that
 * is set once through the constructor. getAddressInputType maps a country to one of the nested
 * AddressInputType layouts through a switch. Each layout in turn carries a flag saying whether its
 * state or province is picked from a list. Callers read both flags directly as public final
 * fields.
 */
package com.mitevik.lui.model;

/**
 * List of countries ISO CODE 3166-1 alpha-2
 */
public enum Country {
	/**
	 * Constants are not sorted by code, and values() and ordinal() follow this declaration order,
	 * so inserting or moving a constant shifts the ordinal of every later one.
	 */
	AF(false),
	AL(false),
	DZ(false),
	AS(false),
	AD(false),
	AO(false),
	AI(false),
	AQ(false),
	AG(false),
	AR(false),
	AM(false),
	AW(false),
	AU(false),
	AT(true),
	AZ(false),
	BS(false),
	BH(false),
	BD(false),
	BB(false),
	BY(false),
	BE(true),
	BZ(false),
	BJ(false),
	BM(false),
	BT(false),
	BO(false),
	BQ(false),
	BA(false),
	BW(false),
	BV(false),
	BR(false),
	IO(false),
	BN(false),
	BG(true),
	BF(false),
	BI(false),
	KH(false),
	CM(false),
	CA(false),
	CV(false),
	KY(false),
	CF(false),
	TD(false),
	CL(false),
	CN(false),
	CX(false),
	CC(false),
	CO(false),
	KM(false),
	CG(false),
	CD(false),
	CK(false),
	CR(false),
	CI(false),
	HR(true),
	CU(false),
	CW(false),
	CY(true),
	CZ(true),
	DK(true),
	DJ(false),
	DM(false),
	DO(false),
	EC(false),
	EG(false),
	SV(false),
	GQ(false),
	ER(false),
	EE(true),
	ET(false),
	FK(false),
	FO(false),
	FJ(false),
	FI(true),
	FR(true),
	GF(false),
	PF(false),
	TF(false),
	GA(false),
	GM(false),
	GE(false),
	DE(true),
	GH(false),
	GI(false),
	GR(true),
	GL(false),
	GD(false),
	GP(false),
	GU(false),
	GT(false),
	GG(false),
	GN(false),
	GW(false),
	GY(false),
	HT(false),
	HM(false),
	HN(false),
	HK(false),
	HU(true),
	IS(false),
	IN(false),
	ID(false),
	IR(false),
	IQ(false),
	IE(true),
	IM(false),
	IL(false),
	IT(true),
	JM(false),
	JP(false),
	JE(false),
	JO(false),
	KZ(false),
	KE(false),
	KI(false),
	KP(false),
	KR(false),
	KW(false),
	KG(false),
	LA(false),
	LV(true),
	LB(false),
	LS(false),
	LR(false),
	LY(false),
	LI(false),
	LT(true),
	LU(true),
	MO(false),
	MK(false),
	MG(false),
	MW(false),
	MY(false),
	MV(false),
	ML(false),
	MT(true),
	MH(false),
	MQ(false),
	MR(false),
	MU(false),
	YT(false),
	MX(false),
	FM(false),
	MD(false),
	MC(false),
	MN(false),
	ME(false),
	MS(false),
	MA(false),
	MZ(false),
	MM(false),
	NA(false),
	NR(false),
	NP(false),
	NL(true),
	AN(false),
	NC(false),
	NZ(false),
	NI(false),
	NE(false),
	NG(false),
	NU(false),
	NF(false),
	MP(false),
	NO(false),
	OM(false),
	PK(false),
	PW(false),
	PS(false),
	PA(false),
	PG(false),
	PY(false),
	PE(false),
	PH(false),
	PN(false),
	PL(true),
	PT(true),
	PR(false),
	QA(false),
	RE(false),
	RO(true),
	RU(false),
	RW(false),
	BL(false),
	SH(false),
	KN(false),
	LC(false),
	MF(false),
	PM(false),
	VC(false),
	WS(false),
	SM(false),
	ST(false),
	SA(false),
	SN(false),
	RS(false),
	SC(false),
	SL(false),
	SG(false),
	SX(false),
	SK(true),
	SI(true),
	SB(false),
	SO(false),
	ZA(false),
	GS(false),
	ES(true),
	LK(false),
	SD(false),
	SR(false),
	SJ(false),
	SZ(false),
	SE(true),
	CH(false),
	SY(false),
	TW(false),
	TJ(false),
	TZ(false),
	TH(false),
	TL(false),
	TG(false),
	TK(false),
	TO(false),
	TT(false),
	TN(false),
	TR(false),
	TM(false),
	TC(false),
	TV(false),
	UG(false),
	UA(false),
	AE(false),
	GB(false),
	US(false),
	UY(false),
	UZ(false),
	VU(false),
	VA(false),
	VE(false),
	VN(false),
	VG(false),
	VI(false),
	WF(false),
	EH(false),
	YE(false),
	ZM(false),
	ZW(false),
	AX(false);

	/**
	 * True for exactly 27 constants and false for all others; it is fixed per constant and cannot
	 * change at runtime.
	 */
	public final boolean mIsEUCountry;

	/**
	 * Each constant passes its flag here; an enum constructor can only be called by the constant
	 * declarations, so no other instances exist.
	 */
	private Country(boolean isEUCountry) {
	    mIsEUCountry = isEUCountry;
	}

	/**
	 * Picks the order of address fields for entry; codes grouped under one case share a layout,
	 * e.g. DE returns ZIPCODE_CITY, so the postal code is asked before the city.
	 */
	public AddressInputType getAddressInputType()
	{
		switch (this) {
			// This code alone asks for just the city, with no postal code field.
			case IE:
				return AddressInputType.CITY;
			case GB:
			case SG:
			case ID:
			case IN:
			case LV:
			case MT:
			case NZ:
			case ZA:
			case HU:
				return AddressInputType.CITY_ZIPCODE;
			case AT:
			case BE:
			case BG:
			case CH:
			case CY:
			case CZ:
			case DK:
			case EE:
			case ES:
			case FI:
			case FR:
			case IS:
			case DE:
			case GR:
			case IL:
			case LT:
			case LU:
			case NL:
			case NO:
			case PL:
			case PT:
			case SE:
			case SK:
			case SI:
				return AddressInputType.ZIPCODE_CITY;
			case CA:
				return AddressInputType.CITY_SELECTABLE_PROVINCE_ZIPCODE;
			case US:
			case AU:
			case BR:
				return AddressInputType.CITY_SELECTABLE_STATE_ZIPCODE;
			case RO:
				return AddressInputType.ZIPCODE_CITY_SELECTABLE_COUNTY;
			case IT:
				return AddressInputType.ZIPCODE_CITY_SELECTABLE_PROVINCE;
			case MY:
			case MX:
				return AddressInputType.ZIPCODE_CITY_SELECTABLE_STATE;
			case RU:
				return AddressInputType.OPTDISTRICT_CITY_OR_PROVINCE_ZIPCODE;
			// Any code without a case above, for example JP or FO, lands here and gets city, zip
			// and an optional state.
			default:
				return AddressInputType.CITY_ZIPCODE_OPTSTATE;
		}
	}

	/**
	 * Constant names list the address fields in input order; the flag is true for exactly four of
	 * the ten layouts, so only US, CA, AU, BR, IT, MY and MX yield true through
	 * getAddressInputType.
	 */
	public enum AddressInputType {
		/**
		 * Just city
		 */
		CITY(false),
		/**
		 * City, zip
		 */
		CITY_ZIPCODE(false),
		/**
		 * Zip, city
		 */
		ZIPCODE_CITY(false),
		/**
		 * City, selectable province, zip
		 */
		CITY_SELECTABLE_PROVINCE_ZIPCODE(true),
		/**
		 * City, selectable state, zip
		 */
		CITY_SELECTABLE_STATE_ZIPCODE(true),
		/**
		 * Zip, city, selectable county
		 */
		ZIPCODE_CITY_SELECTABLE_COUNTY(false),
		/**
		 * Zip, city, selectable province
		 */
		ZIPCODE_CITY_SELECTABLE_PROVINCE(true),
		/**
		 * Zip, city, selectable state
		 */
		ZIPCODE_CITY_SELECTABLE_STATE(true),
		/**
		 * Optional district, city, or province, zip
		 */
		OPTDISTRICT_CITY_OR_PROVINCE_ZIPCODE(false),
		/**
		 * City, zip, optional state
		 */
		CITY_ZIPCODE_OPTSTATE(false);

		/**
		 * Set only by the constructor and never changed afterwards, so it can be read without
		 * synchronization.
		 */
		public final boolean mSelectableStateOrProvince;

		private AddressInputType(boolean selectableStateOrProvince) {
		    mSelectableStateOrProvince = selectableStateOrProvince;
		}
	}
}

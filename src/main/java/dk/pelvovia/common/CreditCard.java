package dk.pelvovia.common;

import dk.pelvovia.Taxi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains information about a credit card.
 */
public class CreditCard {

	/**
	 * The numbers are the stored values, and map turns them back into constants.
	 */
	public enum CreditCardType {
		Unkown(0),
		Dankort(1),
		Visa(2),
		MasterCard(3),
		JCB(4),
		Maestro(5),
		DinersClub(6),
		AmericanExpress(7),
		ForbrugsForeningen(8);

		private static Map<Integer, CreditCardType> map = new HashMap<Integer, CreditCardType>();

		static {
			for (CreditCardType creditCardType : CreditCardType.values()) {
				map.put(creditCardType.mValue, creditCardType);
			}
		}

		private final Integer mValue;

		private CreditCardType(Integer value) {
			mValue = value;
		}

		public Integer getValue() {
			return mValue;
		}

		/**
		 * Overloads the generated valueOf(String) and returns Unkown for a number not listed.
		 */
		public static CreditCardType valueOf(Integer integer) {
			return map.containsKey(integer) ? map.get(integer) : Unkown;
		}

		/**
		 * Returns the number, not the name, so exportToDictionary writes a value the HashMap
		 * constructor can parse back.
		 */
		@Override
		public String toString() {
			return mValue.toString();
		}
	}

	public CreditCardType mCardType;
	public String mHashOutCardNumber;
	public String mSubscriptionAlias;
	public String mName;

	/**
	 * Constructs a CreditCard with fields empty
	 */
	public CreditCard() {
		mCardType = CreditCardType.Unkown;
		mName = "";
		mHashOutCardNumber = "";
		mSubscriptionAlias = "";
	}

	public CreditCard(String subscriptionAlias, String hashOutCardNumber, CreditCardType cardType, String name) {
		mCardType = cardType;
		mHashOutCardNumber = (hashOutCardNumber == null) ? "" : hashOutCardNumber;
		mSubscriptionAlias = (subscriptionAlias == null) ? "" : subscriptionAlias;
		mName = (name == null) ? "" : name;
	}

	/**
	 * cardType must be non-null. It is matched case-sensitively, and any other text gives Unkown.
	 */
	public CreditCard(String subscriptionAlias, String hashOutCardNumber, String cardType, String name) {
		CreditCardType enumCardType = CreditCardType.Unkown;
		if (cardType.equals("dankort")) {
			enumCardType = CreditCardType.Dankort;
		} else if (cardType.equals("visa")) {
			enumCardType = CreditCardType.Visa;
		} else if (cardType.equals("master_card")) {
			enumCardType = CreditCardType.MasterCard;
		} else if (cardType.equals("jcb")) {
			enumCardType = CreditCardType.JCB;
		} else if (cardType.equals("maestro")) {
			enumCardType = CreditCardType.Maestro;
		} else if (cardType.equals("diners_club")) {
			enumCardType = CreditCardType.DinersClub;
		} else if (cardType.equals("american_express")) {
			enumCardType = CreditCardType.AmericanExpress;
		} else if (cardType.equals("forbrugs_foreningen")) {
			enumCardType = CreditCardType.ForbrugsForeningen;
		}
		mCardType = enumCardType;
		mHashOutCardNumber = (hashOutCardNumber == null) ? "" : hashOutCardNumber;
		mSubscriptionAlias = (subscriptionAlias == null) ? "" : subscriptionAlias;
		mName = (name == null) ? "" : name;
	}

	/**
	 * Constructs a CreditCard from a Map
	 *
	 * @param creditCard Map containing the data for the credit card
	 */
	public CreditCard(HashMap<String, String> creditCard) {
		// card_type must be numeric, or parseInt throws NumberFormatException. A number not in the
		// enum gives Unkown.
		mCardType = (creditCard.get("card_type") != null) ?
				CreditCardType.valueOf(Integer.parseInt(creditCard.get("card_type")))
				: CreditCardType.Unkown;
		mHashOutCardNumber = (creditCard.get("hash_out_card_number") != null) ?
				creditCard.get("hash_out_card_number") : "";
		mSubscriptionAlias = (creditCard.get("subscription_alias") != null) ?
				creditCard.get("subscription_alias") : "";
		mName = (creditCard.get("name") != null) ?
				creditCard.get("name") : "";
	}

	/**
	 * Constructs a CreditCard from a JSONObject
	 *
	 * @param jCreditCard JSONObject containing the data for the credit card
	 */
	public CreditCard(JSONObject jCreditCard) throws JSONException {
		// getString throws JSONException when a key is missing, so all four keys are required.
		mCardType = (jCreditCard.getString("card_type") != null) ?
				CreditCardType.valueOf(Integer.parseInt(jCreditCard.getString("card_type")))
				: CreditCardType.Unkown;
		mHashOutCardNumber = (jCreditCard.getString("hash_out_card_number") != null) ?
				jCreditCard.getString("hash_out_card_number") : "";
		mSubscriptionAlias = (jCreditCard.getString("subscription_alias") != null) ?
				jCreditCard.getString("subscription_alias") : "";
		mName = (jCreditCard.getString("name") != null) ?
				jCreditCard.getString("name") : "";
	}

	/**
	 * Exports this credit card to a dictionary
	 *
	 * @return A dictionary with the data from this credit card
	 */
	public Map<String, String> exportToDictionary() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("card_type", mCardType.toString());
		map.put("hash_out_card_number", mHashOutCardNumber);
		map.put("subscription_alias", mSubscriptionAlias);
		map.put("name", mName);
		return map;
	}

	/**
	 * Converts a list of CreditCard dictionaries into a list of CreditCard objects
	 *
	 * @param dictionaries Array with dictionaries defining the cards
	 */
	public ArrayList<CreditCard> creditCardsFromDictionariesArray(ArrayList<HashMap> dictionaries) {
		ArrayList<CreditCard> cards = new ArrayList<CreditCard>();
		for (HashMap card : dictionaries) {
			cards.add(new CreditCard(card));
		}
		return cards;
	}

	/**
	 * get the drawable number for the credit card type
	 *
	 * @return drawable integer or -1 if the credit card is unknown
	 */
	public int getCreditCardDrawableId() {
		// Stays -1 for Unkown.
		int res = -1;
		switch (mCardType) {
			case Dankort:
				res = R.drawable.card_dk;
				break;
			case Visa:
				res = R.drawable.card_visa;
				break;
			case MasterCard:
				res = R.drawable.card_mastercard;
				break;
			case JCB:
				res = R.drawable.card_jcb;
				break;
			case Maestro:
				res = R.drawable.card_maestro;
				break;
			case DinersClub:
				res = R.drawable.card_diners_club;
				break;
			case AmericanExpress:
				res = R.drawable.card_american_express;
				break;
			case ForbrugsForeningen:
				res = R.drawable.card_forbrugs_foreningen;
				break;
		}
		return res;
	}

	/**
	 * Returns the subscription alias
	 */
	public String getSubscriptionAlias() {
		return mSubscriptionAlias;
	}

	public String getCardName() {
		return mName;
	}

	public String getHashOutCardNumber() {
		return mHashOutCardNumber;
	}
}

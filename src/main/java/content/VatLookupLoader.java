/*
 * Checks a TaxNumber against the checkVat SOAP service in a background load and returns a
 * VatResult with the registered name, address and validity. It returns null when there is no
 * request, when the call fails or when no address comes back. The request sends the country code
 * and VAT number as two namespaced string properties, and parseResponse reads the reply vector by
 * position. The address is then geocoded to an Address, and when geocoding gives nothing the
 * Address is filled from the address lines instead. VatResult is Parcelable so a result can be
 * saved and restored.
 */
package content;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.FileLogger;
import data.TaxNumber;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public final class VatLookupLoader extends ContentLoader<VatLookupLoader.VatResult> {
	private static final String NAMESPACE = "urn:ec.europa.eu:taxud:vies:services:checkVat:types";
	private static final String ENDPOINT = "https://ec.europa.eu/taxation_customs/vies/services/checkVatService";
	private static final String METHOD_NAME = "checkVat";
	private TaxNumber request;
	private OkHttpClient httpClient;

	public VatLookupLoader(Context context, TaxNumber id) {
		super(context);
		request = id;
		httpClient = new OkHttpClient.Builder()
				.connectTimeout(60000, TimeUnit.MILLISECONDS)
				.readTimeout(30000, TimeUnit.MILLISECONDS)
				.cache(null)
				.build();
	}

	/**
	 * Result of one lookup; the fields are package-visible so the loader fills them directly, and
	 * location is set only after parsing.
	 */
	public static final class VatResult implements Parcelable {
		String countryCode, vatNumber;
		String name, address;
		Address location;
		boolean valid;

		protected VatResult() {}

		public String getAddress() {
			return address;
		}

		public Address getLocation() {
			return location;
		}

		public String getName() {
			return name;
		}

		/**
		 * Splits at the first newline only, giving at most two parts: "A\nB\nC" yields "A" and
		 * "B\nC".
		 */
		public String[] getNameLines() {
			return name != null ? name.split("\n", 2) : null;
		}

		public boolean isValid() {
			return valid;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(countryCode);
			out.writeString(vatNumber);
			out.writeString(name);
			out.writeString(address);
			out.writeParcelable(location, flags);
			out.writeInt(valid ? 1 : 0);
		}

		protected VatResult(Parcel in) {
			countryCode = in.readString();
			vatNumber = in.readString();
			name = in.readString();
			address = in.readString();
			// Address is itself Parcelable, so it is read back with its own class loader.
			location = in.readParcelable(Address.class.getClassLoader());
			valid = in.readInt() != 0;
		}

		public static final Creator<VatResult> CREATOR = new Creator<VatResult>() {
			@Override
			public VatResult createFromParcel(Parcel source) {
				return new VatResult(source);
			}

			@Override
			public VatResult[] newArray(int size) {
				return new VatResult[size];
			}
		};
	}

	/**
	 * Reads by position: 0 country code, 1 VAT number, 3 validity, 4 name, 5 address, while index
	 * 2 is not read. parseBoolean gives true only for a case-insensitive "true". A null vector
	 * throws, and loadInBackground catches that and returns null.
	 */
	private static VatResult parseResponse(Vector soapResponse) {
		if (soapResponse == null)
			throw new IllegalArgumentException("In is null");
		VatResult result = new VatResult();
		result.countryCode = soapResponse.get(0).toString();
		result.vatNumber = soapResponse.get(1).toString();
		result.valid = Boolean.parseBoolean(soapResponse.get(3).toString());
		result.name = soapResponse.get(4).toString();
		result.address = soapResponse.get(5).toString();
		return result;
	}

	@Override
	public VatResult loadInBackground() {
		if (request == null)
			return null;
		// This local request shadows the TaxNumber field, so the field is reached as this.request
		// below.
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		PropertyInfo pi_country = new PropertyInfo();
		PropertyInfo pi_vat = new PropertyInfo();
		pi_country.setName("countryCode");
		pi_country.setNamespace(NAMESPACE);
		pi_country.setValue(this.request.countryCode);
		pi_country.setType(PropertyInfo.STRING_CLASS);
		request.addProperty(pi_country);
		pi_vat.setName("vatNumber");
		pi_vat.setNamespace(NAMESPACE);
		pi_vat.setValue(this.request.vatNumber);
		pi_vat.setType(PropertyInfo.STRING_CLASS);
		request.addProperty(pi_vat);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		// The transport timeout is 20000 ms.
		// The "general:vies-address" preference, when set, replaces the service address.
		String endpoint = getContext().getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS).getString("general:vies-address", ENDPOINT);
		HttpTransportSE ht = new HttpTransportSE(endpoint, 20000);
		try {
			ht.call("", envelope);
			VatResult result = parseResponse((Vector) envelope.getResponse());
			if (result != null && result.address != null) {
				List<Address> addresses = null;
				// The geocoder is asked for at most one match; any failure there is ignored, so
				// the fallback below takes over.
				if (Geocoder.isPresent()) {
					Geocoder geo = new Geocoder(getContext());
					try {
						addresses = geo.getFromLocationName(result.address, 1);
					}
					catch (Exception ignore) {}
				}
				if (addresses != null && !addresses.isEmpty()) {
					result.location = addresses.get(0);
				}
				else {
					// No geocoder result: build the address from the raw lines
					String[] lines = result.address.split("\n");
					// The locale is left null, SubThoroughfare is set to an empty string, and the
					// country code comes from the request, not the reply.
					result.location = new Address(null);
					result.location.setSubThoroughfare("");
					//noinspection ConstantConditions
					result.location.setCountryCode(this.request.countryCode);
					if (lines.length > 2) {
						result.location.setPostalCode(lines[2].trim());
						result.location.setLocality(lines[0].trim());
						result.location.setSubLocality(lines[1].trim());
						result.location.setThoroughfare(lines[1].trim());
					}
					else if (lines.length > 1) {
						result.location.setLocality(lines[1].trim());
						result.location.setSubLocality(lines[0].trim());
						result.location.setThoroughfare(lines[0].trim());
					}
					else if (lines.length > 0) {
						result.location.setSubLocality(lines[0].trim());
						result.location.setThoroughfare(lines[0].trim());
					}
				}
				return result;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			FileLogger.logError(ex);
		}
		return null;
	}
}

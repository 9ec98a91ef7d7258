/*
 * Lists the kinds of material and sorts them into fixed, unmodifiable groups built once in the
 * static block: sensitive, public and private sets, plus a table of which types may pair with
 * which. The instance methods answer by looking themselves up there.
 */
package amazon.odin.httpquery.model;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum MaterialType{

	PrivateKey,
	PublicKey,
	Certificate,
	SymmetricKey,
	Credential,
	Principal;

	public static final Set<MaterialType> SENSITIVE_MATERIALS;

	public static final Set<MaterialType> PUBLIC_MATERIALS;

	public static final Set<MaterialType> PRIVATE_MATERIALS;

	public static final Map<MaterialType, Set<MaterialType>> MATERIAL_PAIRS;

	static{

		Set<MaterialType> set = EnumSet.<MaterialType>of(PrivateKey, SymmetricKey, Credential);
		SENSITIVE_MATERIALS = Collections.unmodifiableSet(set);

		set = EnumSet.<MaterialType>of(PublicKey, Certificate, Principal);
		PUBLIC_MATERIALS = Collections.unmodifiableSet(set);

		set = EnumSet.<MaterialType>of(PrivateKey, Credential);
		PRIVATE_MATERIALS = Collections.unmodifiableSet(set);

		// Pairs are PrivateKey with PublicKey or Certificate, and Credential with Principal, each
		// also mapped back the other way; SymmetricKey has no entry.
		Map<MaterialType, Set<MaterialType>> map = new HashMap<MaterialType, Set<MaterialType>>();

		set = EnumSet.<MaterialType>of(PublicKey, Certificate);
		map.put(PrivateKey, Collections.unmodifiableSet(set));

		set = EnumSet.<MaterialType>of(Principal);
		map.put(Credential, Collections.unmodifiableSet(set));

		set = EnumSet.<MaterialType>of(PrivateKey);
		map.put(PublicKey, Collections.unmodifiableSet(set));

		// Certificate reuses the PrivateKey-only set just built for PublicKey.
		map.put(Certificate, Collections.unmodifiableSet(set));

		set = EnumSet.<MaterialType>of(Credential);
		map.put(Principal, Collections.unmodifiableSet(set));

		MATERIAL_PAIRS = Collections.unmodifiableMap(map);
	}

	public boolean isSenstiveMaterial(){

		return SENSITIVE_MATERIALS.contains(this);
	}

	public boolean isPublicMaterial(){

		return PUBLIC_MATERIALS.contains(this);
	}

	public boolean isPrivateMaterial(){

		return PRIVATE_MATERIALS.contains(this);
	}

	public boolean isValidPair(MaterialType other){

		// The containsKey guard makes a type without an entry, such as SymmetricKey, pair with
		// nothing instead of failing on a null set.
		return MATERIAL_PAIRS.containsKey(this) && MATERIAL_PAIRS.get(this).contains(other);
	}

}

/*
 * Holds a matching public and private Material, checked once in the constructor so each instance
 * keeps the pairing rules of MaterialType. The getters return the stored objects, and equals,
 * hashCode and toString build on them.
 */
package amazon.odin.httpquery.model;

import org.apache.commons.lang.Validate;

public class MaterialPair{

	private final Material pub_;
	private final Material priv_;

	/**
	 * Each check throws IllegalArgumentException on failure, so no half-valid pair is ever built.
	 * For example a Certificate with a PrivateKey passes, while a PublicKey with a Credential
	 * fails the pair check because PublicKey pairs only with PrivateKey.
	 */
	public MaterialPair(Material pub, Material priv){

		Validate.notNull(pub, "Public material cannot be null");
		Validate.notNull(priv, "Private material cannot be null");
		Validate.isTrue(pub.getMaterialType().isPublicMaterial(), "Material is not a public material");
		Validate.isTrue(priv.getMaterialType().isPrivateMaterial(), "Material is not a private material");
		Validate.isTrue(pub.getMaterialType().isValidPair(priv.getMaterialType()), "Public and private materials aren't a valid pair");
		Validate.isTrue(pub.getMaterialName().equals(priv.getMaterialName()), "Public and private materials are from different material sets");
		Validate.isTrue(pub.getMaterialSerial() == priv.getMaterialSerial(), "Public and private materials have different serials");

		pub_ = pub;
		priv_ = priv;
	}

	public Material getPublicMaterial(){

		return pub_;
	}

	public Material getPrivateMaterial(){

		return priv_;
	}

	@Override
	public boolean equals(Object obj){

		if(this == obj){
			return true;
		}

		if(obj == null){
			return false;
		}

		if(!this.getClass().equals(obj.getClass())){
			return false;
		}

		MaterialPair otherPair = (MaterialPair)obj;

		return this.getPublicMaterial().equals(otherPair.getPublicMaterial())
				&& this.getPrivateMaterial().equals(otherPair.getPrivateMaterial());
	}

	@Override
	public int hashCode(){

		// XOR of both hashes keeps hashCode consistent with equals, since equal pairs have equal
		// parts.
		int hashCode = 0;

		hashCode ^= this.getPublicMaterial().hashCode();
		hashCode ^= this.getPrivateMaterial().hashCode();

		return hashCode;
	}

	@Override
	public String toString(){

		return String.format("{{http://internal.example/odin}MaterialPair Contents: [ publicMaterial=%s, privateMaterial=%s ]}", this.getPublicMaterial(),
				this.getPrivateMaterial());
	}

}

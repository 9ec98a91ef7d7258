/*
 * Carries a Material's name, serial, type and validity bounds as plain values, filled either
 * directly or copied from a Material, and compares by all five of them.
 */
package amazon.odin.httpquery.model;

import org.apache.commons.lang.Validate;

public class MaterialSummary{

	private String materialName_;
	private long materialSerial_;
	private MaterialType materialType_;
	private long notBefore_;
	private long notAfter_;

	/**
	 * Only the name and type are checked: commons-lang notEmpty rejects a null or empty name, and
	 * both failures throw IllegalArgumentException. The serial and the two bounds are stored as
	 * given.
	 */
	public MaterialSummary(String materialName, long materialSerial, MaterialType materialType, long notBefore, long notAfter){

		Validate.notEmpty(materialName, "Material name cannot be empty");
		Validate.notNull(materialType, "Material type cannot be null");

		materialName_ = materialName;
		materialSerial_ = materialSerial;
		materialType_ = materialType;
		notBefore_ = notBefore;
		notAfter_ = notAfter;
	}

	/**
	 * Reads the five values from the material and runs them through the same checks as the main
	 * constructor.
	 */
	public MaterialSummary(Material material){

		this(material.getMaterialName(), material.getMaterialSerial(), material.getMaterialType(), material.getNotBefore(), material.getNotAfter());
	}

	public String getMaterialName(){

		return materialName_;
	}

	public long getMaterialSerial(){

		return materialSerial_;
	}

	public MaterialType getMaterialType(){

		return materialType_;
	}

	public long getNotBefore(){

		return notBefore_;
	}

	public long getNotAfter(){

		return notAfter_;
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

		MaterialSummary otherMaterial = (MaterialSummary)obj;

		// All five values must match, with the name and type compared by equals and the three
		// longs by value.
		return this.getMaterialName().equals(otherMaterial.getMaterialName()) && this.getMaterialType().equals(otherMaterial.getMaterialType())
				&& this.getMaterialSerial() == otherMaterial.getMaterialSerial() && this.getNotBefore() == otherMaterial.getNotBefore()
				&& this.getNotAfter() == otherMaterial.getNotAfter();
	}

	@Override
	public int hashCode(){

		// Each long is hashed as Long does, folding its high and low 32 bits by XOR, so a serial
		// of 5 adds 5; equal summaries therefore hash alike.
		int hashCode = 0;

		hashCode ^= this.getMaterialName().hashCode();
		hashCode ^= Long.valueOf(this.getMaterialSerial()).hashCode();
		hashCode ^= this.getMaterialType().hashCode();
		hashCode ^= Long.valueOf(this.getNotBefore()).hashCode();
		hashCode ^= Long.valueOf(this.getNotAfter()).hashCode();

		return hashCode;
	}

	@Override
	public String toString(){

		return String.format("{{http://internal.example/odin}MaterialSummary Contents: [ name=%s serial=%s type=%s notBefore=%s notAfter=%s]}",
				this.getMaterialName(),
				this.getMaterialSerial(),
				this.getMaterialType(),
				this.getNotBefore(),
				this.getNotAfter());
	}
}

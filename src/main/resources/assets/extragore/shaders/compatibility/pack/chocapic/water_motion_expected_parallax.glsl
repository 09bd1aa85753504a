// Extra Gore stand-in: no Chocapic13 release is known here, so this body matches no pack's water
// motion code and water motion stays off.
return extragore_unknown_pack_version;

// Extra Gore stand-in: no MakeUp release is known here, so this body matches no pack's
// normal_waves (wave strengths %s and %s) and water motion stays off.
return vec3(extragore_unknown_pack_version);

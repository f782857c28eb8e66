package xtc.server.autoIndex.ai2;

//TODO JavaDoc hinzufuegen, sobald die Implementierung feststeht.
public class CandidatePCRVersion extends CandidateAbstract{
}
